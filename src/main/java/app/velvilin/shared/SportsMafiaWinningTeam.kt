/*
 * Serializable final result of a game: the civilians win, the mafia wins, or a draw.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
enum class SportsMafiaWinningTeam {
    Civilians,
    Mafia,
    Draw,
}
