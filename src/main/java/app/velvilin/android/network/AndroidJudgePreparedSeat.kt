/*
 * Holds one prepared seat, whose player id may be absent.
 */
package app.velvilin.android.network

data class AndroidJudgePreparedSeat(
    val seatNumber: Int,
    val nickname: String,
    val playerId: String?,
)
