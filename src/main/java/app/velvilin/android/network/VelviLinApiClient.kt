/*
 * Wraps the VelviLin REST endpoints behind one class that owns a VelviLinHttp instance. Each
 * method builds a path, calls the http helper, and parses the reply with org.json inside
 * runCatching, so network, parse and validation errors come back as a failed Result instead of
 * being thrown. health is the exception: it turns failures into a VelviLinHealth value.
 */
package app.velvilin.android.network

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaSnapshotCodec
import org.json.JSONObject

class VelviLinApiClient(private val http: VelviLinHttp = VelviLinHttp()) {
    /**
     * Any exception, not only a connection failure, gives ok false with its message as the
     * body. A success always reports 200, because the real status is not read here.
     */
    fun health(): VelviLinHealth = runCatching {
        val body = http.get("/health")
        VelviLinHealth(ok = true, statusCode = 200, body = body)
    }.getOrElse { th -> VelviLinHealth(ok = false, statusCode = -1, body = th.localizedMessage.orEmpty()) }

    fun searchPlayers(query: String, limit: Int = 5): Result<List<VelviLinPlayer>> = runCatching {
        // The query is trimmed before encoding, so padded input searches the same as the bare
        // text.
        val encoded = java.net.URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val response = JSONObject(http.get("/v1/players?query=$encoded&limit=$limit"))
        val arr = response.getJSONArray("players")
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // getString throws when id is absent, so one entry without an id fails the whole
                // list. canonicalName falls back to nickname and then to Player. subtitle falls
                // back from clubName to a non-blank fullName, else null.
                add(
                    VelviLinPlayer(
                        id = o.getString("id"),
                        name = o.optString("canonicalName").ifBlank { o.optString("nickname", "Player") },
                        subtitle = o.optString("clubName").ifBlank { o.optString("fullName").takeIf { it.isNotBlank() } },
                        mafiaUniverseId = o.optString("mafiaUniverseId").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }

    fun fetchGames(limit: Int = 5): Result<List<VelviLinGameSummary>> = runCatching {
        val response = JSONObject(http.get("/v1/games?limit=$limit"))
        val arr = response.getJSONArray("games")
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    VelviLinGameSummary(
                        id = o.getString("id"),
                        title = o.optString("title", "Game"),
                        currentPhase = o.optString("currentPhase").takeIf { it.isNotBlank() },
                        syncRevision = o.getIntOrNull("syncRevision"),
                    ),
                )
            }
        }
    }

    fun fetchGameSnapshots(ownerUserId: String, limit: Int = 50): Result<List<SportsMafiaGameSnapshot>> = runCatching {
        val encoded = java.net.URLEncoder.encode(ownerUserId, Charsets.UTF_8.name())
        val response = JSONObject(http.get("/v1/games?ownerUserId=$encoded&limit=$limit"))
        val arr = response.getJSONArray("games")
        buildList {
            for (i in 0 until arr.length()) {
                val game = arr.getJSONObject(i)
                // Games without a snapshot object are skipped, and so are snapshots the codec
                // cannot decode, so the list can be shorter than the games array.
                val snapshotJson = game.optJSONObject("snapshot") ?: continue
                // The nested object is turned back into text because the codec decodes from a
                // string.
                val snapshot = SportsMafiaSnapshotCodec.decodeSnapshot(snapshotJson.toString())
                if (snapshot != null) add(snapshot)
            }
        }
    }

    fun saveGameSnapshot(
        snapshot: SportsMafiaGameSnapshot,
        ownerUserId: String,
        broadcast: VelviLinGameBroadcast? = null,
        broadcastRuntime: VelviLinBroadcastRuntime? = null,
    ): Result<Unit> = runCatching {
        val payload = gameSavePayload(snapshot, ownerUserId, broadcast, broadcastRuntime)
        http.putJson("/v1/games/${snapshot.id}", payload)
        Unit
    }

    fun fetchBroadcastServerTime(): Result<VelviLinBroadcastClock> = runCatching {
        val started = System.nanoTime()
        val response = JSONObject(http.get("/v1/broadcast/time"))
        val serverNowMs = response.getLong("serverNowMs")
        val completed = System.nanoTime()
        // The elapsed time is clamped at zero and rounded up to whole milliseconds. For example,
        // 1,500,000 ns gives (1,500,000 + 999,999) / 1,000,000 = 2 ms, so the uncertainty is 2 / 2
        // + 20 = 21 ms. The cap is reached once the round trip is about 9,960 ms.
        val roundTripMs = ((completed - started).coerceAtLeast(0L) + 999_999L) / 1_000_000L
        // Uncertainty: half the round trip plus a small margin, capped at 5 seconds.
        VelviLinBroadcastClock(
            serverNowMs,
            (roundTripMs / 2 + 20).coerceAtMost(5_000L).toInt(),
        )
    }

    fun fetchGameProtocolHtml(
        gameId: String,
        cancellation: AndroidHttpCancellation? = null,
    ): Result<String> = runCatching {
        // Only UUID-shaped game ids are accepted.
        require(gameId.matches(Regex("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))) {
            "Invalid game id"
        }
        // The check runs before any request, so a malformed id fails with IllegalArgumentException
        // and no network call is made.
        http.getHtmlNetworkOnly("/v1/games/$gameId/protocol.html", cancellation)
    }

    fun deleteGame(id: String): Result<Unit> = runCatching {
        http.postJson("/v1/games/$id/delete", org.json.JSONObject())
        Unit
    }

    fun patchBroadcast(
        gameId: String,
        liveStatus: String? = null,
        rolesVisibleToViewers: Boolean? = null,
    ): Result<Unit> = runCatching {
        // Only the arguments that were given go into the body, so a call with both left null sends
        // an empty object.
        val body =
            org.json.JSONObject().apply {
                if (liveStatus != null) put("liveStatus", liveStatus)
                if (rolesVisibleToViewers != null) put("rolesVisibleToViewers", rolesVisibleToViewers)
            }
        http.patchJson("/v1/games/$gameId/broadcast", body)
        Unit
    }
}
