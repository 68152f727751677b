/*
 * Cancels the held details refresh when its DisposableEffect is disposed, whether on leaving
 * composition or on a key change.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

import app.velvilin.android.session.AndroidGamesDetailsRefresh

private class AndroidGamesDetailsRefreshDisposer(
    private val editedEventRefresh: AndroidGamesDetailsRefresh,
) : DisposableEffectResult {
    override fun dispose() {
        editedEventRefresh.cancel()
    }
}
