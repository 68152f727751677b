/*
 * Immutable value describing an event with its club, schedule, live-game, format and tournament
 * fields. Unset fields default to Europe/Moscow, "scheduled", false or null.
 */
package app.velvilin.android.network

data class AndroidJudgeEvent(
    val id: String,
    val clubId: String,
    val title: String,
    val clubName: String,
    val city: String,
    val scheduledAt: String,
    val timezone: String = "Europe/Moscow",
    val hasLiveGame: Boolean = false,
    val prepared: Boolean = false,
    val status: String = "scheduled",
    val formatId: String? = null,
    val formatName: String? = null,
    val formatMonth: String? = null,
    val tournament: Boolean = false,
    val externalTournamentId: String? = null,
)
