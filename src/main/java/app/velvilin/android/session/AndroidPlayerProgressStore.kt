/*
 * Picks the snapshot to show from any progress state, with Loading and Failed falling back to
 * their cached value.
 */
package app.velvilin.android.session

import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.resources.PlayerSelectionPolicy

internal val AndroidProgressState.content: PlayerProgressSnapshot?
    get() = when (this) {
        is AndroidProgressState.Loading -> cached
        is AndroidProgressState.Loaded -> value
        is AndroidProgressState.Failed -> cached
        // Unselected carries no snapshot, so it yields null.
        AndroidProgressState.Unselected -> null
    }

/**
 * Passes whether a session exists and both candidate ids; the policy decides which id applies.
 */
internal fun progressPlayerId(
    session: AndroidSession?,
    guest: AndroidGuestPlayerSelection?
): String? = PlayerSelectionPolicy.target(session != null, session?.playerId, guest?.playerId)
