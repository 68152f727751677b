/*
 * Function object that sends each new title string to the edit model's updateTitle.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditUpdateTitle(
    private val model: AndroidEventAnnouncementEditModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateTitle(value)
}
