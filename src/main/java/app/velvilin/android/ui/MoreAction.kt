/*
 * Zero-argument callback that calls the model's more() on each invocation.
 */
package app.velvilin.android.ui

private class MoreAction(private val model: AndroidClubHistoryModel) : () -> Unit {
    override fun invoke() = model.more()
}
