/*
 * Function object that sends each new description string to the edit model's updateDescription.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditUpdateDescription(
    private val model: AndroidEventAnnouncementEditModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateDescription(value)
}
