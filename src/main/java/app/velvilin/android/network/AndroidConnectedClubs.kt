/*
 * Parses connected-club rows from JSON and merges them into the public leaderboards, matching rows
 * by clubId or, when that is blank, by id.
 */
package app.velvilin.android.network

import org.json.JSONObject

/**
 * optJSONArray gives null when "clubs" is missing or is not an array.
 */
fun parseConnectedClubs(body: String): List<AndroidStatsRow> {
    return parseStatsRows(JSONObject(body).optJSONArray("clubs"))
}

/**
 * Puts the connected clubs first, filled in from the matching public stats rows,
 * followed by the public clubs that are not connected.
 */
fun mergeConnectedClubs(
    leaderboards: AndroidStatsLeaderboards,
    connectedClubs: List<AndroidStatsRow>,
): AndroidStatsLeaderboards {
    // With no connected clubs there is nothing to reorder, so the input is returned as is.
    if (connectedClubs.isEmpty()) {
        return leaderboards
    }

    // When two rows share a key, associateBy keeps the last public row.
    val clubsById = leaderboards.clubs.associateBy { row ->
        row.clubId.ifBlank { row.id }
    }
    val connectedIds = connectedClubs.mapTo(linkedSetOf()) { row ->
        row.clubId.ifBlank { row.id }
    }
    val mergedConnectedClubs = connectedClubs.map { connectedClub ->
        val clubId = connectedClub.clubId.ifBlank { connectedClub.id }
        val statsRow = clubsById[clubId]
        // A connected club with no public stats row is kept unchanged.
        if (statsRow == null) {
            connectedClub
        } else {
            // Stats come from the public row, while each display field takes the connected value
            // unless it is blank.
            statsRow.copy(
                title = connectedClub.title.ifBlank { statsRow.title },
                subtitle = connectedClub.subtitle.ifBlank { statsRow.subtitle },
                source = "velvilin",
                logoUrl = connectedClub.logoUrl.ifBlank { statsRow.logoUrl },
                clubId = connectedClub.clubId.ifBlank { statsRow.clubId },
                ratingSystem = connectedClub.ratingSystem.ifBlank { statsRow.ratingSystem },
            )
        }
    }
    val publicOnlyClubs = leaderboards.clubs.filterNot { row ->
        row.clubId.ifBlank { row.id } in connectedIds
    }
    return leaderboards.copy(clubs = mergedConnectedClubs + publicOnlyClubs)
}
