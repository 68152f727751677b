/*
 * Maps each role to its team: Civilian and Sheriff are Red, Mafia and Don are Black.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
enum class SportsMafiaRole(val team: SportsMafiaTeam) {
    Civilian(SportsMafiaTeam.Red),
    Sheriff(SportsMafiaTeam.Red),
    Mafia(SportsMafiaTeam.Black),
    Don(SportsMafiaTeam.Black)
}
