/*
 * Carries one ranked entry by id and name; every score field is nullable, and the last three
 * default to null.
 */
package app.velvilin.android.network

data class AndroidHistoryStanding(
    val id: String,
    val name: String,
    val rank: Int,
    val games: Int?,
    val points: Double?,
    val rating: Double?,
    val weighted: Double? = null,
    val additional: Double? = null,
    val average: Double? = null
)
