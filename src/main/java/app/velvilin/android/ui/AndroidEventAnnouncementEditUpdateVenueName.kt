/*
 * Function object that sends each new venue name to the edit model's updateVenueName.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditUpdateVenueName(
    private val model: AndroidEventAnnouncementEditModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateVenueName(value)
}
