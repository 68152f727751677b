/*
 * Compose disposable result that calls the statistics controller's cancel when its effect leaves
 * composition or restarts.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult
import app.velvilin.android.session.AndroidClubStatisticsController

class StatisticsOwnerDisposable(
    private val statisticsOwner: AndroidClubStatisticsController,
) : DisposableEffectResult {
    override fun dispose() {
        statisticsOwner.cancel()
    }
}
