/*
 * Serializable tournament reference; external id, lineup and prepared game are optional and
 * default to null when absent.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
data class SportsMafiaTournamentContext(
    val tournamentId: String,
    val clubId: String,
    val externalTournamentId: String? = null,
    val title: String,
    val lineupId: String? = null,
    val preparedGameId: String? = null,
)
