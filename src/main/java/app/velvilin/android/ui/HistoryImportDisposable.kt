/*
 * Result for a Compose DisposableEffect: when the effect is disposed, it closes the import
 * controller and then cancels the source session.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult
import app.velvilin.android.session.AndroidHistoryImportController
import app.velvilin.android.session.AndroidMafiaUniverseSession

private class HistoryImportDisposable(
    private val controller: AndroidHistoryImportController,
    private val sourceSession: AndroidMafiaUniverseSession,
) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
        sourceSession.cancel()
    }
}
