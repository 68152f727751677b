/*
 * Loads a player's progress into a store and shows it in the home progress card. The effect picks
 * a player and cache key from the session or guest selection, and the card's refresh reruns that
 * load.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidPlayerProgressStore
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.progressPlayerId

@Composable
fun AndroidProfileProgress(
    session: AndroidSession?,
    selection: AndroidGuestPlayerSelection? = null,
    onDetails: (String) -> Unit = {},
    store: AndroidPlayerProgressStore? = null,
    coreVerified: Boolean = true,
) {
    // Without a supplied store, one is created and kept across recompositions; passing a different
    // store replaces it.
    val progressStore = remember(store) { store ?: AndroidPlayerProgressStore() }
    var reloadTick by remember { mutableStateOf(0) }
    val playerId = progressPlayerId(session, selection)
    // Account ids win over guest ids, and blank ids are skipped, so a userId of " 42 " gives
    // "account:42"; with neither id the key is null.
    val cacheId = session?.userId?.trim()?.takeIf { it.isNotEmpty() }?.let { "account:$it" }
        ?: selection?.playerId?.trim()?.takeIf { it.isNotEmpty() }?.let { "guest:$it" }
    // A change to any key, including the home club or the refresh counter, restarts the load.
    LaunchedEffect(playerId, cacheId, session?.homeClubId, reloadTick, coreVerified) {
        // Signed-in sessions without a verified core only read cached progress.
        if (session != null && !coreVerified) {
            progressStore.loadCachedOnly(playerId, cacheId)
        } else {
            progressStore.load(playerId, cacheId)
        }
    }
    val progressState = progressStore.state
    AndroidHomeProgressCard(
        state = progressState,
        onDetails = onDetails,
        isAuthenticated = session != null,
        selectedPlayerId = playerId,
        accountPlayerId = session?.playerId,
        achievements = session?.achievementProgress ?: emptyList(),
        retry = { reloadTick += 1 },
    )
}
