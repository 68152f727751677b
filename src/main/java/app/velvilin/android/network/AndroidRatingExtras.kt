/*
 * Stateless helpers over leaderboard rows: case-insensitive search, a small window of neighbours
 * around one player, and Russian-labelled projected ratings after one more game.
 */
package app.velvilin.android.network

import java.util.Locale

/** Pure helpers for filter, nearby players, and deltas. */

fun filterStatsRows(
    rows: List<AndroidStatsRow>,
    query: String,
): List<AndroidStatsRow> {
    val needle = query.trim()
    // A blank or whitespace-only query keeps every row; otherwise matching is a case-insensitive
    // substring test on title or subtitle.
    if (needle.isEmpty()) return rows
    return rows.filter {
        it.title.lowercase().contains(needle.lowercase()) ||
            it.subtitle.lowercase().contains(needle.lowercase())
    }
}

/** Up to five players around a nickname when available, otherwise the top five. */
fun nearbyPlayers(
    boards: AndroidStatsLeaderboards,
    name: String,
): List<AndroidStatsRow> {
    val players = boards.players
    val index = players.indexOfFirst { it.title.equals(name, ignoreCase = true) }
    if (index < 0) return players.take(5)
    // The window runs from two rows before to two rows after the match, clipped to the list; a
    // match at index 1 yields rows 0–3, and in a 12-row list a match at index 10 yields rows 8–11.
    val start = (index - 2).coerceAtLeast(0)
    val end = (index + 3).coerceAtMost(players.size)
    return players.subList(start, end)
}

/** Projected rating after a win: (points + 1) * (wins + 1) / (gamesPlayed + 1). */
fun projectedAfterWin(row: AndroidStatsRow): String? {
    // Rows with no games played return null, so no projection is produced for them.
    if (row.gamesPlayed <= 0) return null
    val value = (row.totalPoints + 1) * (row.wins + 1) / (row.gamesPlayed + 1)
    return "после победы ${String.format(Locale.US, "%.1f", value)}"
}

/** Projected rating after a loss: points * wins / (gamesPlayed + 1). */
fun projectedAfterLoss(row: AndroidStatsRow): String? {
    if (row.gamesPlayed <= 0) return null
    val value = row.totalPoints * row.wins / (row.gamesPlayed + 1)
    return "после поражения ${String.format(Locale.US, "%.1f", value)}"
}
