/*
 * Returned from a DisposableEffect block, so Compose closes the controller when the effect's keys
 * change or it leaves composition.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

/** Closes [linkController] when the composition disposes. */
internal class LinkControllerDisposable(
    private val linkController: AndroidSocialLinkController,
) : DisposableEffectResult {
    override fun dispose() {
        linkController.close()
    }
}
