/*
 * Keeps one player-progress snapshot per pair of cache identity and player id, stored as a JSON
 * file on local storage with limits on file size and file count. load and save first check both
 * keys against UUID-shaped patterns, then map them through fileFor to a hashed file name. save
 * encodes the snapshot with the private encode extensions, writes it through AtomicFile and then
 * trims the directory; load reads the file and rebuilds the snapshot through decode. Every failure
 * becomes a null result or a skipped write, never an exception. Each encode/decode pair must use
 * the same keys, since a renamed key reads back as a default or makes load return null.
 */
package app.velvilin.android.session

import android.content.Context
import android.util.AtomicFile

import app.velvilin.client.playerProgress.PlayerProgressEvening
import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.playerProgress.PlayerProgressHistory
import app.velvilin.client.playerProgress.PlayerProgressInsights
import app.velvilin.client.playerProgress.PlayerProgressMetrics
import app.velvilin.client.playerProgress.PlayerProgressRatingPoint
import app.velvilin.client.playerProgress.PlayerProgressRatingTrend
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import app.velvilin.client.playerProgress.PlayerTournamentHighlights

import java.io.File
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sub-directory of Context.noBackupFilesDir, which Android leaves out of automatic backup, so
 * cached snapshots stay on this device.
 */
private const val DIRECTORY = "player-progress"

/**
 * Byte limit checked against the encoded body before writing and against the file length before
 * reading; a larger file is never parsed.
 */
private const val MAX_BYTES = 1_000_000L

/**
 * Number of .json files trim keeps; with 10 present after a save, the 2 least recently modified
 * are deleted.
 */
private const val MAX_ENTRIES = 8

/**
 * Accepts "account:" or "guest:" followed by an 8-4-4-4-12 hex string; matches() requires the
 * whole string to fit, so any surrounding text is rejected.
 */
private val IDENTITY_PATTERN = Regex("(?:account|guest):[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

/**
 * Same hex shape without a prefix; upper and lower case both pass, which is why fileFor
 * lower-cases playerId and the snapshot id is compared ignoring case.
 */
private val PLAYER_ID_PATTERN = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

internal class AndroidPlayerProgressDiskCache(context: Context) : AndroidPlayerProgressCache {

    // Created by save on demand; load never creates it and simply finds no file.
    private val directory = File(context.noBackupFilesDir, DIRECTORY)

    override fun load(cacheIdentity: String, playerId: String): PlayerProgressSnapshot? {
        // A malformed key is treated as a cache miss rather than an error, so only well-formed
        // keys ever reach fileFor.
        if (!cacheIdentity.validIdentity() || !playerId.validPlayerId()) return null
        val file = fileFor(cacheIdentity, playerId)
        // A missing path, a directory, an empty file or one above MAX_BYTES all count as a miss
        // before anything is read.
        if (!file.isFile || file.length() < 1L || file.length() > MAX_BYTES) return null
        // runCatching turns read errors, and the JSONException from a missing required field, into
        // null; the id check also rejects a file whose stored snapshot names a different player.
        return runCatching { file.readText().decode().takeIf { snapshot -> snapshot.playerId.equals(playerId, ignoreCase = true) } }.getOrNull()
    }

    // Best-effort: every early return and every exception leaves any previous file in place and
    // reports nothing to the caller.
    override fun save(cacheIdentity: String, playerId: String, progress: PlayerProgressSnapshot) {
        if (!cacheIdentity.validIdentity() || !playerId.validPlayerId()) return
        // A snapshot is stored only under its own player id, which lets load's matching id check
        // pass on the way back.
        if (!progress.playerId.equals(playerId, ignoreCase = true)) return
        // mkdirs is tried only when the directory is missing; if it cannot be created the save is
        // dropped.
        if (!directory.isDirectory && !directory.mkdirs()) return
        val file = fileFor(cacheIdentity, playerId)
        val body = runCatching { progress.encode().toByteArray() }.getOrNull() ?: return
        // Limits the encoded byte length to the bound load applies to file length, so every file
        // written here passes load's size check.
        if (body.size > MAX_BYTES) return
        // Catches what failWrite rethrows and anything trim throws, so save never throws to its
        // caller.
        runCatching {
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                output.write(body)
                // Forces the bytes to storage before finishWrite replaces the old file, so an
                // interrupted write leaves either the old content or the complete new one.
                output.fd.sync()
                atomic.finishWrite(output)
            } catch (error: Exception) {
                // failWrite discards the partial file and keeps the previous one; rethrowing skips
                // trim for this save.
                atomic.failWrite(output)
                throw error
            }
            // Runs only after a successful write, when the new file carries a fresh modification
            // time and so sorts among the newest entries.
            trim()
        }
    }

    // The file name is the hex SHA-256 of the identity and the lower-cased player id.
    private fun fileFor(cacheIdentity: String, playerId: String): File {
        // The NUL separator cannot occur in either validated key, so two different identity/player
        // pairs never join to the same string; lower-casing makes upper- and lower-case spellings
        // of one id share a file.
        val key = "$cacheIdentity\u0000${playerId.lowercase()}"
        // The 32 digest bytes become 64 hex characters; %02x keeps leading zeros, so a byte of
        // 0x0a is written "0a" and every name has the same length.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(directory, "$digest.json")
    }

    private fun String.validIdentity(): Boolean = matches(IDENTITY_PATTERN)

    private fun String.validPlayerId(): Boolean = matches(PLAYER_ID_PATTERN)

    // Keeps only the most recently modified entries.
    private fun trim() {
        // Only .json files are counted, so other files in the directory are left alone; a null
        // from listFiles becomes an empty list and nothing is deleted, and failed deletes are
        // ignored.
        directory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .drop(MAX_ENTRIES)
            .forEach { it.delete() }
    }

    // Nullable fields go through jsonValue or "?: JSONObject.NULL" because org.json's put with a
    // null value removes the key; writing NULL keeps the key, and decode's isNull and
    // optJSONObject read it back as null.
    private fun PlayerProgressSnapshot.encode(): String = JSONObject()
        .put("playerId", playerId)
        .put("status", status)
        .put("metrics", metrics?.let { JSONObject().put("gamesPlayed", it.gamesPlayed).put("wins", it.wins).put("ratingPoints", it.ratingPoints).put("winRatePercent", it.winRatePercent) } ?: JSONObject.NULL)
        .put("scopeLabel", scopeLabel)
        .put("provisional", provisional)
        .put("qualificationGames", qualificationGames)
        .put("gamesUntilQualified", gamesUntilQualified.jsonValue())
        .put("recentGames", recentGames.toJsonArray { it.encode() })
        .put("asOf", asOf)
        .put("history", history?.let { JSONObject().put("appearances", it.appearances).put("tournamentWins", it.tournamentWins).put("top3", it.top3).put("clubNames", it.clubNames.toJsonArray()) } ?: JSONObject.NULL)
        .put("nickname", nickname)
        .put("warnings", warnings.toJsonArray())
        .put("scopeSource", scopeSource)
        .put("scopeRatingSystem", scopeRatingSystem)
        .put("scopeClubId", scopeClubId.jsonValue())
        .put("scopeClubName", scopeClubName.jsonValue())
        .put("scopeStartsOn", scopeStartsOn.jsonValue())
        .put("scopeEndsOn", scopeEndsOn.jsonValue())
        .put("insights", insights?.encode() ?: JSONObject.NULL)
        .put("tournamentHighlights", tournamentHighlights?.encode() ?: JSONObject.NULL)
        .toString()

    // Fields read with getString or getJSONArray are required and throw when absent, which load
    // turns into a miss; opt reads substitute defaults instead, such as "" for strings, 0 for ints
    // and false for booleans.
    private fun String.decode(): PlayerProgressSnapshot {
        val value = JSONObject(this)
        return PlayerProgressSnapshot(
            playerId = value.getString("playerId"),
            status = value.getString("status"),
            metrics = value.optJSONObject("metrics")?.let {
                PlayerProgressMetrics(
                    gamesPlayed = it.getInt("gamesPlayed"),
                    wins = it.getInt("wins"),
                    ratingPoints = it.getDouble("ratingPoints"),
                    winRatePercent = it.getDouble("winRatePercent"),
                )
            },
            scopeLabel = value.getString("scopeLabel"),
            provisional = value.optBoolean("provisional"),
            qualificationGames = value.optInt("qualificationGames"),
            gamesUntilQualified = value.optNullableInt("gamesUntilQualified"),
            recentGames = value.getJSONArray("recentGames").objectList { it.decodeGame() },
            asOf = value.optString("asOf"),
            history = value.optJSONObject("history")?.let {
                PlayerProgressHistory(
                    appearances = it.getInt("appearances"),
                    tournamentWins = it.getInt("tournamentWins"),
                    top3 = it.getInt("top3"),
                    clubNames = it.optJSONArray("clubNames").stringList(),
                )
            },
            nickname = value.optString("nickname"),
            warnings = value.optJSONArray("warnings").stringList(),
            scopeSource = value.optString("scopeSource"),
            scopeRatingSystem = value.optString("scopeRatingSystem"),
            scopeClubId = value.optNullableString("scopeClubId"),
            scopeClubName = value.optNullableString("scopeClubName"),
            scopeStartsOn = value.optNullableString("scopeStartsOn"),
            scopeEndsOn = value.optNullableString("scopeEndsOn"),
            insights = value.optJSONObject("insights")?.decodeInsights(),
            tournamentHighlights = value.optJSONObject("tournamentHighlights")?.decodeHighlights(),
        )
    }

    // Evening games and top-level games both go through PlayerProgressGame.encode, so a game
    // object has one format wherever it sits.
    private fun PlayerProgressInsights.encode(): JSONObject = JSONObject()
        .put("ratingSystem", ratingSystem)
        .put("recentGames", recentGames.toJsonArray { it.encode() })
        .put("evening", evening?.let {
            JSONObject()
                .put("id", it.id)
                .put("title", it.title)
                .put("playedAt", it.playedAt)
                .put("games", it.games.toJsonArray { game -> game.encode() })
        } ?: JSONObject.NULL)
        .put("rank", rank.jsonValue())
        .put("previousRank", previousRank.jsonValue())
        .put("previousRating", previousRating.jsonValue())
        .put("ratingDelta", ratingDelta.jsonValue())
        .put("trend", trend?.let {
            JSONObject()
                .put("baselineRating", it.baselineRating)
                .put("calculation", it.calculation)
                .put("points", it.points.toJsonArray { point ->
                    JSONObject().put("gameId", point.gameId).put("playedAt", point.playedAt).put("ratingPoints", point.ratingPoints)
                })
        } ?: JSONObject.NULL)

    // Missing arrays become empty lists and missing numbers take opt defaults (optDouble gives
    // NaN), but an evening without id or title, or a trend point without gameId, still throws and
    // fails the whole load.
    private fun JSONObject.decodeInsights(): PlayerProgressInsights = PlayerProgressInsights(
        ratingSystem = optString("ratingSystem"),
        recentGames = optJSONArray("recentGames").objectList { it.decodeGame() },
        evening = optJSONObject("evening")?.let {
            PlayerProgressEvening(
                id = it.getString("id"),
                title = it.getString("title"),
                playedAt = it.optString("playedAt"),
                games = it.optJSONArray("games").objectList { game -> game.decodeGame() },
            )
        },
        rank = optNullableInt("rank"),
        previousRank = optNullableInt("previousRank"),
        previousRating = optNullableDouble("previousRating"),
        ratingDelta = optNullableDouble("ratingDelta"),
        trend = optJSONObject("trend")?.let {
            PlayerProgressRatingTrend(
                baselineRating = it.optDouble("baselineRating"),
                calculation = it.optString("calculation"),
                points = it.optJSONArray("points").objectList { point ->
                    PlayerProgressRatingPoint(
                        gameId = point.getString("gameId"),
                        playedAt = point.optString("playedAt"),
                        ratingPoints = point.optDouble("ratingPoints"),
                    )
                },
            )
        },
    )

    // Each half is written only when present; decodeHighlights maps the stored NULL back to null
    // through optJSONObject.
    private fun PlayerTournamentHighlights.encode(): JSONObject = JSONObject()
        .put("latest", latest?.encode() ?: JSONObject.NULL)
        .put("best", best?.encode() ?: JSONObject.NULL)

    private fun JSONObject.decodeHighlights(): PlayerTournamentHighlights = PlayerTournamentHighlights(
        latest = optJSONObject("latest")?.decodeTournament(),
        best = optJSONObject("best")?.decodeTournament(),
    )

    // date is the only field written through jsonValue; decodeTournament reads every field with
    // opt calls, so any missing one comes back as "", 0, false or an empty list.
    private fun PlayerStatisticsTournament.encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("clubName", clubName)
        .put("date", date.jsonValue())
        .put("rank", rank)
        .put("participantCount", participantCount)
        .put("isWinner", isWinner)
        .put("nominations", nominations.toJsonArray())
        .put("clubId", clubId)
        .put("tournamentId", tournamentId)

    private fun JSONObject.decodeTournament(): PlayerStatisticsTournament = PlayerStatisticsTournament(
        id = optString("id"),
        title = optString("title"),
        clubName = optString("clubName"),
        date = optNullableString("date"),
        rank = optInt("rank"),
        participantCount = optInt("participantCount"),
        isWinner = optBoolean("isWinner"),
        nominations = optJSONArray("nominations").stringList(),
        clubId = optString("clubId"),
        tournamentId = optString("tournamentId"),
    )

    private fun PlayerProgressGame.encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("playedAt", playedAt)
        .put("isWinner", isWinner)
        .put("role", role)
        .put("scorePoints", scorePoints)

    // id is the one required field; a game without it throws out of objectList and fails the
    // enclosing decode, and a missing scorePoints reads as NaN.
    private fun JSONObject.decodeGame(): PlayerProgressGame = PlayerProgressGame(
        id = getString("id"),
        label = optString("label"),
        playedAt = optString("playedAt"),
        isWinner = optBoolean("isWinner"),
        role = optString("role"),
        scorePoints = optDouble("scorePoints"),
    )

    private fun List<String>.toJsonArray(): JSONArray = JSONArray().also { array -> forEach(array::put) }

    private fun <T> List<T>.toJsonArray(encode: (T) -> JSONObject): JSONArray = JSONArray().also { array -> forEach { array.put(encode(it)) } }

    // A null array yields an empty list; entries that are not JSON objects are skipped and a null
    // from decode drops the entry, but an exception from decode escapes.
    private fun <T : Any> JSONArray?.objectList(decode: (JSONObject) -> T?): List<T> =
        (0 until (this?.length() ?: 0)).mapNotNull { index -> this?.optJSONObject(index)?.let(decode) }

    // Blank entries are dropped, so a list written as ["a", ""] reads back as ["a"].
    private fun JSONArray?.stringList(): List<String> =
        (0 until (this?.length() ?: 0)).mapNotNull { this?.optString(it)?.takeIf(String::isNotBlank) }

    // Turns a Kotlin null into JSONObject.NULL so that put keeps the key.
    private fun Any?.jsonValue(): Any = this ?: JSONObject.NULL

    // isNull is true for a missing key or an explicit null, and an empty string also reads back as
    // null.
    private fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

    // optInt yields 0 when the value is present but not a number.
    private fun JSONObject.optNullableInt(key: String): Int? = if (isNull(key)) null else optInt(key)

    // optDouble yields NaN when the value is present but not a number.
    private fun JSONObject.optNullableDouble(key: String): Double? = if (isNull(key)) null else optDouble(key)
}
