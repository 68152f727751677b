/*
 * Function object that sends each new price string, unparsed, to the edit model's updatePrice.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditUpdatePrice(
    private val model: AndroidEventAnnouncementEditModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updatePrice(value)
}
