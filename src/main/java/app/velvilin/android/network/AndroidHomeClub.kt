/*
 * Matches the session's home club to a row in the club leaderboard, takes a city from that row,
 * finds the club's next event by name and chooses a display name through a chain of fallbacks.
 */
package app.velvilin.android.network

import app.velvilin.android.session.AndroidSession

/**
 * Tries the session's non-blank home club id against either row id first, then each club role in
 * order by club id or case-insensitive title; the first match wins, otherwise null.
 */
fun preferredHomeClub(session: AndroidSession?, boards: AndroidStatsLeaderboards?): AndroidStatsRow? {
    val clubs = boards?.velvilinClubs.orEmpty()
    val profileClubId = session?.homeClubId?.takeIf { it.isNotBlank() }
    if (profileClubId != null) {
        clubs.firstOrNull { it.clubId == profileClubId || it.id == profileClubId }?.let { return it }
    }

    session?.clubRoles.orEmpty().forEach { membership ->
        clubs.firstOrNull {
            it.clubId == membership.clubId ||
                it.title.equals(membership.clubName, ignoreCase = true)
        }?.let { return it }
    }
    return null
}

/**
 * Keeps the text after the last '·', so "Chess · Riga" gives "Riga"; without a '·' the result is
 * empty.
 */
fun clubCityLine(row: AndroidStatsRow): String =
    row.subtitle.substringAfterLast("·", "").trim()

fun nextClubEvening(
    clubName: String,
    events: List<AndroidUpcomingEvent>?
): AndroidUpcomingEvent? {
    // With a blank name, no event can match.
    if (clubName.isBlank()) return null
    return events.orEmpty().firstOrNull { it.club.equals(clubName, ignoreCase = true) }
}

/**
 * Prefers the row title, then a non-blank session home club name, then the first role's club name,
 * else an empty string.
 */
fun homeClubName(session: AndroidSession?, row: AndroidStatsRow?): String =
    row?.title ?: session?.homeClubName?.takeIf { it.isNotBlank() } ?: session?.clubRoles?.firstOrNull()?.clubName.orEmpty()
