/*
 * No-argument function object that asks the edit model to revert the poster.
 */
package app.velvilin.android.ui

internal class AndroidEventAnnouncementEditRevertPoster(
    private val model: AndroidEventAnnouncementEditModel,
) : () -> Unit {
    override fun invoke() = model.revertPoster()
}
