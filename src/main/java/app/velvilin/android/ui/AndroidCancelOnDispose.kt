/*
 * Result for a Compose DisposableEffect: when the effect leaves composition or restarts, dispose
 * calls model.cancel().
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AndroidCancelOnDispose(
    private val model: AndroidClubHistoryModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.cancel()
    }
}
