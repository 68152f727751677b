/*
 * Passes the received order string unchanged to the model's sort function.
 */
package app.velvilin.android.ui

private class SortAction(private val model: AndroidClubHistoryModel) : (String) -> Unit {
    override fun invoke(order: String) = model.sort(order)
}
