/*
 * Immutable state for a follow target, a follow list and privacy, whose defaults mean nothing
 * loaded, not busy and no error.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidFollowPrivacy
import app.velvilin.android.network.AndroidPlayerFollow

data class AndroidPlayerFollowsState(
    val target: AndroidPlayerFollow? = null,
    val targetRequestedPlayerId: String? = null,
    val follows: List<AndroidPlayerFollow> = emptyList(),
    val privacy: AndroidFollowPrivacy? = null,
    val busy: Boolean = false,
    val error: String? = null
)
