/*
 * Function object that sends each new address string to the edit model's updateAddress.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditUpdateAddress(
    private val model: AndroidEventAnnouncementEditModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateAddress(value)
}
