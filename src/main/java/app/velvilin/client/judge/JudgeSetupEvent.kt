/*
 * Event snapshot that JudgeSetupPolicy filters and sorts, with separate UTC offsets for start and
 * now.
 */
package app.velvilin.client.judge

data class JudgeSetupEvent(
    val id: String,
    val clubId: String,
    val scheduledAtMillis: Long?,
    val utcOffsetAtStartSeconds: Int,
    val utcOffsetNowSeconds: Int,
    val status: String,
    val hasUnfinishedGame: Boolean,
)
