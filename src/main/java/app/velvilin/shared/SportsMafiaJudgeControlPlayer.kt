package app.velvilin.shared

/**
 * Player data the judge controls need: id, seat and foul count.
 */
data class SportsMafiaJudgeControlPlayer(
    val id: String,
    val seatNumber: Int,
    val fouls: Int,
)
