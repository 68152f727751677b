/*
 * Renders the home progress card for one player by first projecting the session state, selected
 * player, account and achievements into a model, then deriving a presentation from that model, the
 * sync status and whether loading failed. The summary always shows first. The guest notice,
 * achievement, recent-game, trend, tournament and statistics sections follow only on the home
 * overview with details enabled, and each appears only when the model holds data for it. Missing
 * navigation callbacks fall back to the details action bound to the model's player.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.seasonReviewNotice
import app.velvilin.android.session.AndroidProgressState
import app.velvilin.android.session.content
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot
import app.velvilin.client.playerProgress.PlayerHomePhase
import app.velvilin.client.playerProgress.PlayerHomeSyncStatus

@Composable
internal fun AndroidHomeProgressCard(state: AndroidProgressState, onDetails: ((String) -> Unit)? = null, showDetails: Boolean = true, selectedPlayerId: String?, isAuthenticated: Boolean, accountPlayerId: String?, achievements: List<PlayerAchievementSnapshot>, syncStatus: PlayerHomeSyncStatus? = null, isHomeOverview: Boolean = true, onOpenGames: (() -> Unit)? = null, onOpenHistory: (() -> Unit)? = null, onOpenTournaments: (() -> Unit)? = null, onOpenAchievements: (() -> Unit)? = null, afterSummary: (@Composable () -> Unit)? = null, onOpenProfile: (() -> Unit)? = null, onFindProfile: (() -> Unit)? = null, retry: () -> Unit) {
    val model = projectAndroidHomeProgress(state = state, selectedPlayerId = selectedPlayerId, isAuthenticated = isAuthenticated, accountPlayerId = accountPlayerId, achievements = achievements)
    val presentation = projectAndroidHomeProgressPresentation(model, syncStatus, state is app.velvilin.android.session.AndroidProgressState.Failed)
    val content = state.content
    // The ids are compared ignoring case, and a missing id on either side gives false.
    val isOwnPlayer = content != null && model.playerId != null && model.playerId.equals(content.playerId, ignoreCase = true)
    // Keyed on both the callback and the player id, so the lambda is reused across recompositions
    // until either changes; it is null when there is no player id or no onDetails.
    val openDetails = model.playerId?.let { playerId -> onDetails?.let { details -> remember(details, playerId) { { details(playerId) } } } }
    val showOverview = isHomeOverview && showDetails
    Column(modifier = Modifier.fillMaxWidth().testTag("home_progress"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Details are offered from the summary only for the player whose content is loaded, and
        // only when showDetails is set.
        AndroidPlayerHomeSummary(presentation, model, retry, if (showDetails && isOwnPlayer) openDetails else null, onOpenGames, onOpenProfile, onFindProfile, seasonReview = state.content?.seasonReviewNotice)
        afterSummary?.invoke()
        if (showOverview) {
            if (model.isGuest && model.playerId != null && model.summary != null) {
                AndroidPlayerHomeGuestNotice(onOpenProfile = onOpenProfile, onFindProfile = onFindProfile)
            }
            if (model.achievement != null || model.nextAchievement != null) AndroidPlayerHomeAchievements(model.achievement, model.nextAchievement, onOpenAchievements ?: openDetails)
            // The fallback order is history, then games, then details.
            if (model.recentGames.isNotEmpty()) AndroidPlayerHomeRecentGames(presentation.recentGames, onOpenHistory ?: onOpenGames ?: openDetails, openActionTestTag = "home.history.open")
            // A trend needs at least two points: a single point is skipped.
            model.trend?.takeIf { it.points.size > 1 }?.let { AndroidPlayerHomeTrend(it, presentation.summaryScope) }
            // A null history counts as zero appearances, so the section then depends on a latest
            // or best highlight alone.
            if ((model.history?.appearances ?: 0) > 0 || model.tournamentHighlights?.latest != null || model.tournamentHighlights?.best != null) AndroidPlayerHomeTournaments(model.history, model.tournamentHighlights?.latest, model.tournamentHighlights?.best, onOpenTournaments ?: openDetails)
            // A history-only player gets a separate statistics entry only when a details action
            // exists.
            if (model.phase == PlayerHomePhase.HISTORY_ONLY && openDetails != null) AndroidPlayerHomeStatisticsAction(openDetails)
        }
    }
}
