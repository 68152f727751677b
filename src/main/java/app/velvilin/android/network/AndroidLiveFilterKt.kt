/*
 * Tests live events against a filter by substring checks on the lowercased event type, and turns a
 * finished game's winning team into a Russian result title.
 */
package app.velvilin.android.network

fun AndroidLiveFilter.matches(event: AndroidLiveEvent): Boolean {
    // Lowercasing makes matching case-insensitive, so "Night_Check" becomes "night_check" and
    // matches Night.
    val type = event.eventType.lowercase()
    return when (this) {
        AndroidLiveFilter.All -> true
        AndroidLiveFilter.Speeches -> "speech" in type
        AndroidLiveFilter.Nominations -> "nomination" in type || "nominated" in type
        AndroidLiveFilter.Voting -> "vote" in type || "voting" in type
        AndroidLiveFilter.Night -> "night" in type || "check" in type
        AndroidLiveFilter.Fouls -> "foul" in type
    }
}

fun liveResultTitle(status: String, winningTeam: String): String? =
    when {
        status != "finished" && status != "result" -> null
        winningTeam == "civilians" -> "Победили мирные"
        winningTeam == "mafia" -> "Победила мафия"
        winningTeam == "draw" -> "Ничья"
        else -> "Игра завершена"
    }
