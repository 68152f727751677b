/*
 * Immutable value for a prepared game lineup in an event: its seats, optional linked game, state
 * and phase.
 */
package app.velvilin.android.network

data class AndroidJudgePreparedLineup(
  val id: String,
  val eventId: String,
  val title: String,
  val gameNumber: Int,
  val seats: List<AndroidJudgePreparedSeat>,
  val gameId: String?,
  val state: String,
  val phase: String? = null,
  val tournament: Boolean = false,
)
