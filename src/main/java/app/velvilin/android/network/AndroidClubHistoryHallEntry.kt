/*
 * Carries one hall entry's id, name, win and nomination counts, and labels.
 */
package app.velvilin.android.network

data class AndroidClubHistoryHallEntry(
    val id: String,
    val name: String,
    val wins: Int,
    val nominations: Int,
    val labels: List<String>,
)
