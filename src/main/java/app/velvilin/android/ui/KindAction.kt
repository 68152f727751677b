/*
 * Forwards the received kind string unchanged to the model's kind function.
 */
package app.velvilin.android.ui

private class KindAction(private val model: AndroidClubHistoryModel) : (String) -> Unit {
    override fun invoke(kind: String) = model.kind(kind)
}
