/*
 * Turns a live-game id or a fetched public game JSON body into AndroidLiveGame values, and keeps a
 * selected game current. openLinkedLive tries the known list first, then fetches and parses with
 * parsePublicLiveGame. refreshMissingLive reuses that path for a selected game that has dropped
 * out of the list, and merges the result with refreshedWith. acceptLiveList pushes a new list out
 * to callbacks, and projected folds events into the status and role visibility.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.AndroidLiveGame
import app.velvilin.android.network.AndroidLivePlayer
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.network.resolveLinkedLive
import app.velvilin.android.network.sharedInfo
import app.velvilin.client.live.LiveEventPolicy
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Resolves the link against the known games first and only fetches the public game when it is not listed.
suspend fun openLinkedLive(
    id: String?,
    games: List<AndroidLiveGame>?,
    fetch: (String) -> Result<String?> = ::openLinkedLiveFetch,
): AndroidLiveGame? {
    resolveLinkedLive(id, games)?.let { return it }
    // A null games list means no fetch happens, even for a valid id. Callers that want a network
    // lookup must pass a list, even an empty one.
    if (id.isNullOrBlank() || games == null) return null
    // The fetch runs on the IO dispatcher. A failed Result and a null body both end in null
    // instead of throwing.
    val output = withContext(Dispatchers.IO) { fetch(id).getOrNull() } ?: return null
    return parsePublicLiveGame(id, output)
}

/**
 * The id is URL-encoded so that characters such as slashes or spaces stay inside one path segment.
 * Any thrown error is wrapped as a failed Result instead of escaping.
 */
private fun openLinkedLiveFetch(id: String): Result<String?> = try {
    Result.success(VelviLinHttp().get("/v1/games/${URLEncoder.encode(id, "UTF-8")}"))
} catch (error: Throwable) {
    Result.failure(error)
}

fun acceptLiveList(
    next: List<AndroidLiveGame>,
    err: String?,
    selected: AndroidLiveGame?,
    onLives: (List<AndroidLiveGame>) -> Unit,
    onError: (String?) -> Unit,
    onSelected: (AndroidLiveGame) -> Unit,
) {
    // The list and the error are always delivered, in this order, so a null err is passed on too.
    onLives(next)
    onError(err)
    // The selection is looked up again by id in the new list, so the caller gets the fresh
    // instance. If nothing is selected or the id is gone, onSelected is not called.
    selected?.id
        ?.let { id -> next.firstOrNull { live -> live.id == id } }
        ?.let(onSelected)
}

/**
 * Any JSON error inside runCatching yields null. A body without a game object returns null
 * directly.
 */
fun parsePublicLiveGame(id: String, body: String): AndroidLiveGame? = runCatching {
    val game = JSONObject(body).optJSONObject("game") ?: return null
    val snapshot = game.optJSONObject("snapshot")
    val players = snapshot?.optJSONArray("players")
    // clubName and eventCount are fixed to empty and zero because this parser reads neither. A
    // blank liveStatus defaults to "live".
    AndroidLiveGame(
        id = game.liveText("id").ifBlank { id },
        title = game.liveText("title"),
        liveStatus = game.liveText("liveStatus").ifBlank { "live" },
        clubName = "",
        tournamentName = game.liveText("tournamentName"),
        gameLabel = game.liveText("gameLabel"),
        judgeName = game.liveText("judgeName"),
        eventCount = 0,
        rolesVisibleToViewers = game.optBoolean("rolesVisibleToViewers"),
        players = players?.let { array ->
            (0 until array.length())
                .map { index ->
                    val player = array.getJSONObject(index)
                    // A player without seatNumber takes its position plus one, so the third entry
                    // becomes seat 3. Roles are lowercased and the list is then sorted by seat.
                    AndroidLivePlayer(
                        seatNumber = player.optInt("seatNumber", index + 1),
                        name = player.liveText("name"),
                        role = player.liveText("role").lowercase(),
                    )
                }
                .sortedBy { player -> player.seatNumber }
        }.orEmpty(),
        winningTeam = game.liveText("winningTeam"),
    )
}.getOrNull()

/**
 * Missing keys and explicit JSON nulls both become an empty string, so the ifBlank fallbacks apply
 * to either.
 */
private fun JSONObject.liveText(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * Blank text or an empty player list in fresh keeps the current value, so a fresh title of ""
 * keeps the old title. rolesVisibleToViewers always comes from fresh, and id, clubName and eventCount
 * are left untouched.
 */
fun AndroidLiveGame.refreshedWith(fresh: AndroidLiveGame): AndroidLiveGame = copy(
    title = fresh.title.ifBlank { title },
    liveStatus = fresh.liveStatus.ifBlank { liveStatus },
    tournamentName = fresh.tournamentName.ifBlank { tournamentName },
    gameLabel = fresh.gameLabel.ifBlank { gameLabel },
    judgeName = fresh.judgeName.ifBlank { judgeName },
    rolesVisibleToViewers = fresh.rolesVisibleToViewers,
    players = fresh.players.ifEmpty { players },
    winningTeam = fresh.winningTeam.ifBlank { winningTeam },
)

suspend fun refreshMissingLive(
    selected: AndroidLiveGame?,
    listed: List<AndroidLiveGame>,
    fetch: (String) -> Result<String?> = ::refreshMissingLiveFetch,
): AndroidLiveGame? {
    // There is nothing to refresh when no game is selected or the game is finished.
    if (selected == null || selected.liveStatus == "finished") return null
    // A game still in the list is updated through the list, so only a selection missing from it is
    // fetched.
    if (listed.any { live -> live.id == selected.id }) return null
    // An empty list, not null, is passed so that openLinkedLive gets past its null-list guard and
    // reaches the fetch.
    val fresh = openLinkedLive(selected.id, emptyList(), fetch) ?: return null
    return selected.refreshedWith(fresh)
}

private fun refreshMissingLiveFetch(id: String): Result<String?> = try {
    Result.success(VelviLinHttp().get("/v1/games/${URLEncoder.encode(id, "UTF-8")}"))
} catch (error: Throwable) {
    Result.failure(error)
}

/**
 * Each event is mapped to its shared info, and LiveEventPolicy derives the status and role
 * visibility from the stored values plus those events. All other fields stay as they are.
 */
internal fun AndroidLiveGame.projected(events: List<AndroidLiveEvent>): AndroidLiveGame {
    val shared = events.map { event -> event.sharedInfo() }
    return copy(
        liveStatus = LiveEventPolicy.status(liveStatus, shared),
        rolesVisibleToViewers = LiveEventPolicy.rolesVisible(rolesVisibleToViewers, shared),
    )
}
