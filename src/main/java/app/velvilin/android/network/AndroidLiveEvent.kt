/*
 * Immutable record of one live game event, ordered by sequenceNumber, with public and full text
 * plus role-visibility flags.
 */
package app.velvilin.android.network

data class AndroidLiveEvent(
  val id: String,
  val gameId: String,
  val eventType: String,
  val phase: String,
  val occurredAt: String,
  val sequenceNumber: Int,
  val publicText: String,
  val text: String,
  val rolesVisible: Boolean,
  /**
   * Role-reveal flag after this event; null when it was not provided.
   */
  val rolesVisibleAfterEvent: Boolean? = null,
)
