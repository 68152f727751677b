/*
 * Closes the social link controller when the owning DisposableEffect is disposed.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class AndroidSocialLinkDisposer(
    private val linkController: AndroidSocialLinkController,
) : DisposableEffectResult {
    override fun dispose() {
        linkController.close()
    }
}
