/*
 * Wraps an AndroidEventComposerModel as a DisposableEffectResult, so disposing the effect closes
 * the model.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class AndroidEventComposerModelDisposable(
    private val model: AndroidEventComposerModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.close()
    }
}
