/*
 * Parses connected clubs from a JSON reply and merges them into the fetched leaderboard clubs,
 * listing connected clubs first.
 */
package app.velvilin.android.network

import org.json.JSONObject

fun parseConnectedClubs(body: String): List<AndroidStatsRow> {
    val root = JSONObject(body)
    return parseStatsRows(root.optJSONArray("clubs"))
}

fun mergeConnectedClubs(
    leaderboards: AndroidStatsLeaderboards,
    connectedClubs: List<AndroidStatsRow>,
): AndroidStatsLeaderboards {
    if (connectedClubs.isEmpty()) return leaderboards

    val fetchedClubs = leaderboards.clubs
    // Clubs are matched by clubId, or by id when clubId is blank; with duplicate keys the last
    // fetched row wins.
    val existingByClubId = fetchedClubs.associateBy { it.clubId.ifBlank { it.id } }
    val connectedIds = connectedClubs.map { it.clubId.ifBlank { it.id } }.toSet()

    val mergedConnected = connectedClubs.map { connected ->
        val key = connected.clubId.ifBlank { connected.id }
        val existing = existingByClubId[key]
        // A matched club keeps its fetched row, takes the connected club's non-blank fields and is
        // marked source velvilin.
        if (existing == null) connected else existing.copy(
            title = connected.title.ifBlank { existing.title },
            subtitle = connected.subtitle.ifBlank { existing.subtitle },
            source = "velvilin",
            logoUrl = connected.logoUrl.ifBlank { existing.logoUrl },
            clubId = connected.clubId.ifBlank { existing.clubId },
        )
    }

    // Matched fetched clubs are dropped so each appears once, after the connected ones.
    val otherClubs = fetchedClubs.filterNot { existing ->
        connectedIds.contains(existing.clubId.ifBlank { existing.id })
    }

    return leaderboards.copy(clubs = mergedConnected + otherClubs)
}
