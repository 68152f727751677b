/*
 * Serializable sides; victory rules map Red to Civilians and Black to Mafia.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
enum class SportsMafiaTeam { Red, Black }
