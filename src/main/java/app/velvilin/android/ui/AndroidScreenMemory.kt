package app.velvilin.android.ui

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidStatsLeaderboards
import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.network.AndroidTrainingTask
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinStatsApi
import app.velvilin.android.network.mergeConnectedClubs
import app.velvilin.android.network.parseConnectedClubs
import app.velvilin.android.network.parseTrainingTasks
import app.velvilin.android.network.upcomingAt
import app.velvilin.android.network.parseUpcomingEvents
import app.velvilin.android.network.parseLiveEvents
import app.velvilin.android.network.parseLiveGames
import app.velvilin.android.network.parseLivePlayers
import app.velvilin.android.network.parseStatsLeaderboards
import app.velvilin.android.session.AndroidOfflineCache

import org.json.JSONArray
import org.json.JSONObject

// Screen memories backed by AndroidOfflineCache:
//
// - savedUpcoming / savedLives / savedBoards / savedTraining / savedTasks read back the last
//   snapshot stored for a tab, or null when it is missing or unparseable.
// - recallLiveEvents / rememberLiveEvents and recallLiveGame / rememberLiveGame keep a live game's
//   event log and header per game, in memory and on disk, guarded by one lock.

// How many games each live bucket keeps before the oldest is dropped.
private const val MemoryCap = 12
/**
 * Guards the two memory maps and the two stamp maps, which are not thread-safe on their own.
 */
private val gate = Any()
private val eventsMemory = LinkedHashMap<String, List<AndroidLiveEvent>>()
private val gamesMemory = LinkedHashMap<String, AndroidLiveGame>()

// Stamps of what was last written to disk per game, used to skip unchanged writes.
private val eventStamp = HashMap<String, String>()
private val gameStamp = HashMap<String, String>()

internal fun AndroidOfflineCache.savedUpcoming(): List<AndroidUpcomingEvent>? =
    load("events")?.let { runCatching { parseUpcomingEvents(it).upcomingAt() }.getOrNull() }
        ?.takeIf(List<AndroidUpcomingEvent>::isNotEmpty)

internal fun AndroidOfflineCache.savedLives(): List<AndroidLiveGame>? =
    load("live")?.let { runCatching { parseLiveGames(it) }.getOrNull() }

internal fun AndroidOfflineCache.savedBoards(): AndroidStatsLeaderboards? =
    load("stats")?.let { runCatching { parseStatsLeaderboards(it) }.getOrNull() }

internal fun AndroidOfflineCache.savedTraining(): AndroidTrainingCatalog? =
    load("training")?.let { runCatching { parseTrainingCache(it) }.getOrNull() }

internal fun AndroidOfflineCache.savedTasks(): List<AndroidTrainingTask>? =
    load("training-tasks")?.let { runCatching { parseTrainingTasks(it) }.getOrNull() }
        ?.takeIf(List<AndroidTrainingTask>::isNotEmpty)

/**
 * Persists the raw [body] under "stats" and returns its leaderboards merged with the connected
 * clubs, or with none when those cannot be fetched.
 */
internal fun AndroidOfflineCache.storeBoards(body: String): AndroidStatsLeaderboards {
    // Saved before the clubs fetch, so the raw body persists even if that fetch fails. savedBoards
    // later parses this body without the club merge.
    save("stats", body)
    val clubs = VelviLinStatsApi().fetchConnectedClubsRaw().getOrNull()
        ?.let { parseConnectedClubs(it) }
        .orEmpty()
    return mergeConnectedClubs(parseStatsLeaderboards(body), clubs)
}

/** The last events remembered for [gameId], disk-backed so a relaunch keeps them. */
internal fun recallLiveEvents(cache: AndroidOfflineCache, gameId: String): List<AndroidLiveEvent>? =
    synchronized(gate) {
        eventsMemory[gameId] ?: run {
            // Ids too short to cache are never read from disk either, so they miss whenever memory
            // misses.
            if (!cacheable(gameId)) {
                return@run null
            }
            cache.load("live-events:$gameId")
                ?.let { runCatching { parseLiveEvents(it) }.getOrNull() }
                ?.takeIf(List<AndroidLiveEvent>::isNotEmpty)
                ?.also { rows ->
                    eventsMemory[gameId] = rows
                    // Seeding the stamp means a following remember with the same rows writes
                    // nothing.
                    eventStamp[gameId] = eventStampOf(rows)
                }
        }
    }

internal fun rememberLiveEvents(cache: AndroidOfflineCache, gameId: String, rows: List<AndroidLiveEvent>) {
    // The empty check runs before eventStampOf, whose maxOf would throw on an empty list. Empty
    // rows also never replace a remembered log.
    if (!cacheable(gameId) || rows.isEmpty()) {
        return
    }
    synchronized(gate) {
        eventsMemory[gameId] = rows
        // Writes to disk only when the stamp of the rows changed.
        val stamp = eventStampOf(rows)
        // Rows that differ yet match in count, highest sequence number and total text length count
        // as unchanged and are not rewritten.
        if (eventStamp[gameId] != stamp) {
            eventStamp[gameId] = stamp
            cache.save("live-events:$gameId", encodeLiveEvents(rows))
        }
        // Runs even when the write was skipped, so the game's recency in the index still moves
        // forward.
        evict(cache, "live-events", gameId)
    }
}

/** The last header remembered for [gameId], disk-backed so a relaunch keeps its player names. */
internal fun recallLiveGame(cache: AndroidOfflineCache, gameId: String): AndroidLiveGame? =
    synchronized(gate) {
        gamesMemory[gameId] ?: run {
            if (!cacheable(gameId)) {
                return@run null
            }
            cache.load("live-game:$gameId")
                ?.let { runCatching { parseCachedLiveGame(it) }.getOrNull() }
                ?.also { game ->
                    gamesMemory[gameId] = game
                    gameStamp[gameId] = gameStampOf(game)
                }
        }
    }

internal fun rememberLiveGame(cache: AndroidOfflineCache, game: AndroidLiveGame) {
    // A header with no players is never remembered, matching parseCachedLiveGame, which rejects
    // one.
    if (!cacheable(game.id) || game.players.isEmpty()) {
        return
    }
    synchronized(gate) {
        gamesMemory[game.id] = game
        // Writes to disk only when the stamp of the header changed.
        val stamp = gameStampOf(game)
        // A change only to title or tournamentName leaves the stamp equal and is not written.
        if (gameStamp[game.id] != stamp) {
            gameStamp[game.id] = stamp
            cache.save("live-game:${game.id}", encodeLiveGame(game))
        }
        evict(cache, "live-game", game.id)
    }
}

/**
 * What an open of a game should show first: [known] when it already has players, otherwise the
 * remembered header for [id], falling back to [known].
 */
internal fun cachedLiveOpen(
    known: AndroidLiveGame?,
    id: String?,
    cache: AndroidOfflineCache,
): AndroidLiveGame? = id?.takeIf(String::isNotBlank)?.let { recallLiveGame(cache, it) }?.takeIf { fromDisk ->
    // The remembered header is used only when the known one has no players.
    known?.players.isNullOrEmpty()
} ?: known

/** Folds a polled header into this one, then remembers the merged view. */
internal fun AndroidLiveGame.keptFresh(fresh: AndroidLiveGame, cache: AndroidOfflineCache): AndroidLiveGame =
    refreshedWith(fresh).also { rememberLiveGame(cache, it) }

// Only ids of at least 32 characters are cached.
private fun cacheable(gameId: String): Boolean = gameId.length >= 32

// Row count, highest sequence number and total text length of the rows.
private fun eventStampOf(rows: List<AndroidLiveEvent>): String =
    "${rows.size}:${rows.maxOf(AndroidLiveEvent::sequenceNumber)}:" +
        rows.sumOf { it.publicText.length + it.text.length }

// The roster and the header fields whose change makes a new write worthwhile.
private fun gameStampOf(game: AndroidLiveGame): String = listOf(
    game.players.joinToString(",") { "${it.seatNumber}:${it.name}:${it.role}" },
    game.liveStatus,
    game.rolesVisibleToViewers,
    game.eventCount,
    game.clubName,
    game.judgeName,
    game.winningTeam,
    game.gameLabel,
).joinToString("|")

// Keeps a per-bucket index of cached ids, most recent last; entries beyond the cap are blanked on
// disk and dropped from memory.
private fun evict(cache: AndroidOfflineCache, bucket: String, gameId: String) {
    // Must run under gate, as every caller does, since it edits the shared maps. The index is one
    // id per line; blank lines are skipped.
    val index = (cache.load("live-index:$bucket") ?: "").lines().filter(String::isNotBlank).toMutableList()
    // Removing then appending moves a re-seen id to the end, so the front is always the least
    // recently remembered. With a cap of 12, a 13th distinct id drops the first.
    index.remove(gameId)
    index += gameId
    while (index.size > MemoryCap) {
        val dropped = index.removeAt(0)
        // A blanked entry reads back as null: a lone space fails JSON parsing, or yields no
        // events, and recall turns both into null instead of stale data.
        cache.save("$bucket:$dropped", " ")
        if (bucket == "live-events") {
            eventsMemory.remove(dropped)
            eventStamp.remove(dropped)
        } else {
            gamesMemory.remove(dropped)
            gameStamp.remove(dropped)
        }
    }
    cache.save("live-index:$bucket", index.joinToString("\n"))
}

private fun encodeLiveEvents(rows: List<AndroidLiveEvent>): String = JSONObject()
    .put(
        "events",
        JSONArray().apply {
            rows.forEach { event ->
                put(
                    JSONObject()
                        .put("id", event.id)
                        .put("gameId", event.gameId)
                        .put("eventType", event.eventType)
                        .put("phase", event.phase)
                        .put("occurredAt", event.occurredAt)
                        .put("sequenceNumber", event.sequenceNumber)
                        .put("publicText", event.publicText)
                        .put("text", event.text)
                        .put("rolesVisible", event.rolesVisible),
                )
            }
        },
    ).toString()

private fun encodeLiveGame(game: AndroidLiveGame): String = JSONObject()
    .put("id", game.id)
    .put("title", game.title)
    .put("liveStatus", game.liveStatus)
    .put("clubName", game.clubName)
    .put("tournamentName", game.tournamentName)
    .put("gameLabel", game.gameLabel)
    .put("judgeName", game.judgeName)
    .put("eventCount", game.eventCount)
    .put("rolesVisibleToViewers", game.rolesVisibleToViewers)
    .put(
        "players",
        JSONArray().apply {
            game.players.forEach { player ->
                put(
                    JSONObject()
                        .put("seatNumber", player.seatNumber)
                        .put("name", player.name)
                        .put("role", player.role),
                )
            }
        },
    )
    .put("winningTeam", game.winningTeam)
    .toString()

// Null when the cached body has no id or no players.
private fun parseCachedLiveGame(body: String): AndroidLiveGame? {
    // Throws on a body that is not a JSON object, such as a blanked entry. recallLiveGame catches
    // this as null.
    val root = JSONObject(body)
    val players = parseLivePlayers(root.optJSONArray("players"))
    // optString yields an empty string for a missing id, so a missing id and a blank one are both
    // rejected.
    return if (root.optString("id").isBlank() || players.isEmpty()) {
        null
    } else {
        AndroidLiveGame(
            id = root.optString("id"),
            title = root.optString("title"),
            liveStatus = root.optString("liveStatus"),
            clubName = root.optString("clubName"),
            tournamentName = root.optString("tournamentName"),
            gameLabel = root.optString("gameLabel"),
            judgeName = root.optString("judgeName"),
            eventCount = root.optInt("eventCount"),
            rolesVisibleToViewers = root.optBoolean("rolesVisibleToViewers"),
            players = players,
            winningTeam = root.optString("winningTeam"),
        )
    }
}
