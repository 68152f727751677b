/*
 * Shows either the caller's content or, once a player is opened through the supplied navigation
 * callback, that player's statistics screen. Saveable state keeps the opened player, the requested
 * section and the player and context the route was built for. The profile survives configuration
 * changes but closes when either input changes. The caller is told whether the profile is shown,
 * and told false on disposal.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import app.velvilin.android.session.AndroidPlayerStatisticsStore
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot

@Composable
fun AndroidPlayerStatisticsRouteHost(
    playerId: String?,
    achievements: List<PlayerAchievementSnapshot>,
    statisticsStore: AndroidPlayerStatisticsStore? = null,
    contextKey: String = "",
    isAuthenticated: Boolean = false,
    accountPlayerId: String? = null,
    onPresentationChange: (Boolean) -> Unit = {},
    content: @Composable (AndroidPlayerStatisticsNavigation) -> Unit
) {
    var routeId by rememberSaveable { mutableStateOf(playerId) }
    var openedId by rememberSaveable { mutableStateOf<String?>(null) }
    var initialSectionName by rememberSaveable { mutableStateOf(AndroidStatisticsSection.All.name) }
    var routeContextKey by rememberSaveable { mutableStateOf(contextKey) }
    // Uses a store owned by this composition when none is passed; it is rebuilt only when the
    // passed store changes.
    val ownedStore = remember(statisticsStore) { statisticsStore ?: AndroidPlayerStatisticsStore() }
    // While a profile is open, system back closes it instead of leaving the host.
    BackHandler(enabled = openedId != null) { openedId = null }
    // Close the opened profile whenever the route's player or context changes.
    LaunchedEffect(playerId, contextKey) {
        if (routeId != playerId || routeContextKey != contextKey) {
            openedId = null
            routeId = playerId
            routeContextKey = contextKey
        }
    }
    // Comparing the saved keys hides the profile in the same frame an input changes, before the
    // effect above clears it.
    val showProfile = openedId != null && routeId == playerId && routeContextKey == contextKey
    val currentPresentationChange = rememberUpdatedState(onPresentationChange)
    LaunchedEffect(showProfile) { currentPresentationChange.value(showProfile) }
    // Keyed on Unit, so this runs once; leaving composition always reports the profile as hidden.
    DisposableEffect(Unit) {
        onDispose { currentPresentationChange.value(false) }
    }
    val activeId = openedId
    if (showProfile && activeId != null) {
        // The section is saved by name, and an unmatched name falls back to All.
        AndroidPlayerStatisticsScreen(
            playerId = activeId,
            owner = ownedStore,
            achievements = achievements,
            isAuthenticated = isAuthenticated,
            accountPlayerId = accountPlayerId,
            section = AndroidStatisticsSection.entries.firstOrNull { it.name == initialSectionName } ?: AndroidStatisticsSection.All,
            onBack = { openedId = null }
        )
    } else {
        content(
            AndroidPlayerStatisticsNavigation { target, section ->
                if (target.isNotBlank()) {
                    initialSectionName = section.name
                    openedId = target
                }
            }
        )
    }
}
