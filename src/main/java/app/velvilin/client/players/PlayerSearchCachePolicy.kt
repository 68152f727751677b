/*
 * Rules for the cached player-search rows, kept as JSON arrays of {id, nickname, clubName, ...}
 * objects. remember puts incoming rows first, stamped with the given time, keeps older rows that
 * are at most 30 days old, matches rows by lowercased id (the first one wins) and keeps 200 at
 * most. find returns the rows within those 30 days whose nickname or full name matches the query
 * (PlayerNicknameMatchPolicy), best match first and the preferred club's rows first on equal rank;
 * a blank query matches every row. merge joins two arrays, the first one winning on equal ids.
 * Malformed JSON reads as no rows.
 */
package app.velvilin.client.players

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object PlayerSearchCachePolicy {
    private const val STAMP = "rememberedAt"
    private const val MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1_000
    private const val MAX_ROWS = 200

    fun remember(existing: String?, incoming: String, now: Long): String = distinct(
        rows(incoming).map { JsonObject(it + (STAMP to JsonPrimitive(now))) } +
            rows(existing).filter { fresh(it, now) },
    ).take(MAX_ROWS).let(::JsonArray).toString()

    fun find(json: String?, query: String, preferredClub: String, now: Long): String = rows(json)
        .filter { fresh(it, now) }
        .map { row -> row to rank(query, row) }
        .filter { (_, rank) -> rank >= 0 }
        .sortedWith(
            compareBy<Pair<JsonObject, Int>> { it.second }
                .thenBy { preferredClub.isBlank() || !text(it.first, "clubName").equals(preferredClub, ignoreCase = true) },
        )
        .map { it.first }
        .let(::JsonArray).toString()

    fun merge(first: String, second: String): String = JsonArray(distinct(rows(first) + rows(second))).toString()

    private fun rank(query: String, row: JsonObject): Int {
        if (query.isBlank()) return 0
        return listOf(text(row, "nickname"), text(row, "fullName"))
            .map { PlayerNicknameMatchPolicy.rank(query, it) }
            .filter { it >= 0 }
            .minOrNull() ?: -1
    }

    private fun fresh(row: JsonObject, now: Long): Boolean {
        val stamp = (row[STAMP] as? JsonPrimitive)?.longOrNull ?: return false
        return stamp in (now - MAX_AGE_MILLIS)..now
    }

    private fun distinct(rows: List<JsonObject>): List<JsonObject> = rows
        .filter { text(it, "id").isNotBlank() }
        .distinctBy { text(it, "id").lowercase() }

    private fun text(row: JsonObject, key: String): String =
        (row[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull.orEmpty()

    private fun rows(json: String?): List<JsonObject> = runCatching {
        (Json.parseToJsonElement(json.orEmpty()) as JsonArray).filterIsInstance<JsonObject>()
    }.getOrDefault(emptyList())
}
