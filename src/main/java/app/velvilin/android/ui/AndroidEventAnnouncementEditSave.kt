/*
 * No-argument function object that starts the edit model's save when invoked.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditSave(
    private val model: AndroidEventAnnouncementEditModel,
) : () -> Unit {
    override fun invoke() = model.save()
}
