/*
 * Wraps the announcement editor's close action as a no-argument function that hands model, onClose
 * and the discard flag to requestClose.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.MutableState

internal class AndroidEventAnnouncementEditCloseRequest(
    private val model: AndroidEventAnnouncementEditModel,
    private val onClose: () -> Unit,
    private val discardRequested: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = requestClose(model, onClose, discardRequested)
}
