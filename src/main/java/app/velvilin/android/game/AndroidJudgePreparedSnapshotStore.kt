/*
 * Keeps one JSON file per owner and club holding a judge's event catalog, the prepared lineups for
 * each catalog event and encoded game drafts keyed by lineup id. Every change reads and decodes
 * the current file, builds a new snapshot and replaces the file through a temporary sibling, all
 * under one lock. writeCatalog must come first: writeLineups, writeDraft and rememberClaim return
 * false when no decodable file exists. Lineup lists are keyed by sourceKey(tournament, eventId),
 * so the same id with a different tournament flag is a separate source.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.network.AndroidJudgePreparedLineup
import app.velvilin.android.network.AndroidJudgePreparedSeat
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaSnapshotCodec
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * rootDirectory holds one subdirectory per hashed owner id, each with one JSON file per hashed
 * club id.
 */
internal class AndroidJudgePreparedSnapshotStore(
    private val rootDirectory: File,
) {
    /**
     * Null for blank ids, a missing file or any decode failure, including the single-club check in
     * decode.
     */
    fun read(ownerId: String?, clubId: String): AndroidJudgePreparedSnapshot? = synchronized(lock) {
        val file = file(ownerId, clubId) ?: return null
        runCatching { decode(file.readText()) }.getOrNull()
    }

    fun writeCatalog(
        ownerId: String?,
        clubId: String,
        catalog: List<AndroidJudgeEvent>,
    ): Boolean = synchronized(lock) {
        val file = file(ownerId, clubId) ?: return false
        // A missing or unreadable file counts as empty here, which is what lets this call create
        // the first file.
        val previous = runCatching { decode(file.readText()) }.getOrNull()
        // Other clubs' events are dropped, which keeps decode's single-club check true; for
        // duplicate source keys the first event wins.
        val events = catalog
            .filter { it.clubId == clubId }
            .distinctBy { sourceKey(it.tournament, it.id) }
        val eventKeys = events.map { sourceKey(it.tournament, it.id) }.toSet()
        // Lineups of events no longer in the catalog are discarded, while drafts are carried over
        // unchanged.
        return write(
            file,
            AndroidJudgePreparedSnapshot(
                catalog = events,
                lineupsBySource = previous?.lineupsBySource.orEmpty()
                    .filterKeys { it in eventKeys },
                draftsByLineup = previous?.draftsByLineup.orEmpty(),
            ),
        )
    }

    fun writeLineups(
        ownerId: String?,
        clubId: String,
        source: AndroidJudgeEvent,
        lineups: List<AndroidJudgePreparedLineup>,
    ): Boolean = synchronized(lock) {
        val file = file(ownerId, clubId) ?: return false
        val previous = runCatching { decode(file.readText()) }.getOrNull() ?: return false
        // Lineups are stored only for a source already in the saved catalog of this club.
        if (previous.catalog.none {
                it.id == source.id &&
                    it.clubId == clubId &&
                    it.tournament == source.tournament
            }
        ) return false
        val key = sourceKey(source.tournament, source.id)
        return write(
            file,
            previous.copy(
                lineupsBySource = previous.lineupsBySource + (
                    key to lineups.filter {
                        // Only rows matching the source's event id and tournament flag are kept;
                        // if none match, the entry becomes an empty list rather than being
                        // removed.
                        it.eventId == source.id && it.tournament == source.tournament
                    }
                    ),
            ),
        )
    }

    /**
     * Pure lookup with no file access; null means no entry for the source, unlike an empty list.
     */
    fun lineups(
        snapshot: AndroidJudgePreparedSnapshot?,
        source: AndroidJudgeEvent,
    ): List<AndroidJudgePreparedLineup>? =
        snapshot?.lineupsBySource?.get(sourceKey(source.tournament, source.id))

    /**
     * The lock covers only the file read; a draft that fails to decode yields null.
     */
    fun readDraft(ownerId: String?, clubId: String, lineupId: String): SportsMafiaGameSnapshot? =
        read(ownerId, clubId)
            ?.draftsByLineup
            ?.get(lineupId)
            ?.let { runCatching { SportsMafiaSnapshotCodec.decodeSnapshot(it) }.getOrNull() }

    fun writeDraft(
        ownerId: String?,
        clubId: String,
        lineupId: String,
        draft: SportsMafiaGameSnapshot,
    ): Boolean = synchronized(lock) {
        val file = file(ownerId, clubId) ?: return false
        // The draft replaces any earlier one for the same lineupId; the id is not checked against
        // stored lineups.
        val previous = runCatching { decode(file.readText()) }.getOrNull() ?: return false
        return write(
            file,
            previous.copy(
                draftsByLineup = previous.draftsByLineup +
                    (lineupId to SportsMafiaSnapshotCodec.encodeSnapshot(draft))
            ),
        )
    }

    fun rememberClaim(
        ownerId: String?,
        clubId: String,
        lineup: AndroidJudgePreparedLineup,
    ): Boolean = synchronized(lock) {
        val file = file(ownerId, clubId) ?: return false
        val previous = runCatching { decode(file.readText()) }.getOrNull() ?: return false
        val key = sourceKey(lineup.tournament, lineup.eventId)
        // Returns false when no lineups were ever stored for this lineup's source.
        val rows = previous.lineupsBySource[key] ?: return false
        // The row with the same id is removed and the new one appended, so a claimed lineup moves
        // to the end; with no match it is simply added.
        return write(
            file,
            previous.copy(
                lineupsBySource = previous.lineupsBySource + (
                    key to rows.filterNot { it.id == lineup.id } + lineup
                    ),
            ),
        )
    }

    /**
     * Null for blank ids, otherwise File.delete's result, which is false when no file existed.
     */
    fun clear(ownerId: String?, clubId: String): Boolean? = synchronized(lock) {
        file(ownerId, clubId)?.delete()
    }

    // Owner and club ids are hashed so the path never exposes them.
    private fun file(ownerId: String?, clubId: String): File? {
        // Trimming and lowercasing first means " Club1" and "club1" share one file.
        if (ownerId.isNullOrBlank() || clubId.isBlank()) return null
        return File(
            File(rootDirectory, digest(ownerId.trim().lowercase())),
            "${digest(clubId.trim().lowercase())}.json",
        )
    }

    /**
     * Any exception, including a failed rename, becomes false; the .tmp file is overwritten on the
     * next write.
     */
    private fun write(file: File, snapshot: AndroidJudgePreparedSnapshot): Boolean = runCatching {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(encode(snapshot))
        check(temporary.renameTo(file)) { "Could not replace prepared snapshot" }
    }.isSuccess

    private fun encode(snapshot: AndroidJudgePreparedSnapshot): String = JSONObject()
        .put(
            "catalog",
            JSONArray().apply {
                snapshot.catalog.forEach { put(it.toJson()) }
            },
        )
        .put(
            "lineups",
            JSONArray().apply {
                // Lineups are written as an array of {source, rows} objects, which decode turns
                // back into a map.
                snapshot.lineupsBySource.forEach { (key, lineups) ->
                    put(
                        JSONObject()
                            .put("source", key)
                            .put("rows", JSONArray().apply { lineups.forEach { put(it.toJson()) } })
                    )
                }
            },
        )
        .put(
            "drafts",
            JSONObject().apply {
                // Drafts are stored as already-encoded strings and are not parsed here.
                snapshot.draftsByLineup.forEach { (key, encoded) -> put(key, encoded) }
            },
        )
        .toString()

    private fun decode(text: String): AndroidJudgePreparedSnapshot {
        val root = JSONObject(text)
        // A missing catalog or lineups array throws and makes the whole read fail, while drafts
        // are optional.
        val catalog = root.getJSONArray("catalog").objects().map { it.toEvent() }
        // If a source key repeats, the last entry wins.
        val lineups = root.getJSONArray("lineups").objects().associate {
            it.getString("source") to it.getJSONArray("rows").objects().map { item ->
                item.toLineup()
            }
        }
        val draftsObject = root.optJSONObject("drafts")
        val drafts = buildMap {
            draftsObject?.keys()?.asSequence()?.forEach { key ->
                put(key, draftsObject.getString(key))
            }
        }
        // An empty catalog passes; otherwise a file mixing clubs throws and reads as absent.
        require(catalog.all { it.clubId == catalog.firstOrNull()?.clubId })
        return AndroidJudgePreparedSnapshot(catalog, lineups, drafts)
    }

    private fun AndroidJudgeEvent.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("clubId", clubId)
            .put("title", title)
            .put("clubName", clubName)
            .put("city", city)
            .put("scheduledAt", scheduledAt)
            .put("timezone", timezone)
            .put("hasLiveGame", hasLiveGame)
            .put("prepared", prepared)
            .put("status", status)
            .putNullable("formatId", formatId)
            .putNullable("formatName", formatName)
            .putNullable("formatMonth", formatMonth)
            .put("tournament", tournament)
            .putNullable("externalTournamentId", externalTournamentId)

    private fun AndroidJudgePreparedLineup.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("eventId", eventId)
            .put("title", title)
            .put("gameNumber", gameNumber)
            .put("seats", JSONArray().apply { seats.forEach { put(it.toJson()) } })
            .putNullable("gameId", gameId)
            .put("state", state)
            .putNullable("phase", phase)
            .put("tournament", tournament)

    private fun AndroidJudgePreparedSeat.toJson(): JSONObject =
        JSONObject().put("seatNumber", seatNumber).put("nickname", nickname)
            .putNullable("playerId", playerId)

    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /**
     * Arguments are positional and must follow the constructor order; missing status becomes
     * "scheduled" and missing booleans become false.
     */
    private fun JSONObject.toEvent() = AndroidJudgeEvent(
        getString("id"),
        getString("clubId"),
        getString("title"),
        getString("clubName"),
        getString("city"),
        getString("scheduledAt"),
        optString("timezone", "Europe/Moscow"),
        optBoolean("hasLiveGame"),
        optBoolean("prepared"),
        optString("status", "scheduled"),
        nullable("formatId"),
        nullable("formatName"),
        nullable("formatMonth"),
        optBoolean("tournament"),
        nullable("externalTournamentId"),
    )

    private fun JSONObject.toLineup() = AndroidJudgePreparedLineup(
        getString("id"),
        getString("eventId"),
        getString("title"),
        getInt("gameNumber"),
        getJSONArray("seats").objects().map {
            // Seat fields follow the order written by the seat's toJson.
            AndroidJudgePreparedSeat(
                it.getInt("seatNumber"),
                it.getString("nickname"),
                it.nullable("playerId"),
            )
        },
        nullable("gameId"),
        getString("state"),
        nullable("phase"),
        optBoolean("tournament"),
    )

    /**
     * JSON null, a missing key and a blank string all read as null, so "" never round-trips.
     */
    private fun JSONObject.nullable(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)

    /**
     * Writes an explicit JSON null so the key is always present.
     */
    private fun JSONObject.putNullable(key: String, value: String?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * Lives in the companion, so every instance in the process shares it, even with different
         * root directories.
         */
        val lock = Any()
    }
}

// Distinguishes tournament and event sources that share an id.
private fun sourceKey(tournament: Boolean, id: String): String =
    (if (tournament) "tournament:" else "event:") + id
