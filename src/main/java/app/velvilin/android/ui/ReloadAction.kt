/*
 * Callback that calls the model's reload() with no arguments each time it runs.
 */
package app.velvilin.android.ui

private class ReloadAction(private val model: AndroidClubHistoryModel) : () -> Unit {
    override fun invoke() = model.reload()
}
