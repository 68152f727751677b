/*
 * One live-game event; a visibility other than 1 or 0 defers to visibilityText.
 */
package app.velvilin.client.live

data class LiveEventInfo(val id: String, val gameId: String, val sequence: Int, val occurredAt: Double, val type: String, val phase: String, val visibility: Int = -1, val visibilityText: String = "")
