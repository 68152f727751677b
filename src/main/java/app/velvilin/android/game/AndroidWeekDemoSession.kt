/*
 * Holds the four string fields of one demo session, all required.
 */
package app.velvilin.android.game

data class AndroidWeekDemoSession(
    val token: String,
    val grantId: String,
    val clubName: String,
    val expiresAt: String,
)
