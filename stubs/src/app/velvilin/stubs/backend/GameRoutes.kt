/*
 * Stand-in for the app's backend, which is not part of this project: the judge's game snapshots
 * (save, list, delete, broadcast state, posted live events), the public live list, event lists and
 * the SSE stream, the protocol page, the broadcast clock, the judge's prepared lineups and the club
 * week-demo games.
 */
package app.velvilin.stubs.backend

import java.io.IOException
import java.time.Duration
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject

private val ROLE_NAMES = mapOf("civilian" to "Мирный", "sheriff" to "Шериф", "mafia" to "Мафия", "don" to "Дон")
private val WINNERS = mapOf("civilians" to "Победа мирных", "mafia" to "Победа мафии", "draw" to "Ничья")

/** Appends a live event with the next sequence number (and the [extra] fields the judge posted) and wakes the streams. */
fun Store.appendEvent(game: Game, type: String, phase: String, publicText: String, text: String, rolesVisible: Boolean, after: Boolean?, vararg extra: Pair<String, Any?>) {
    game.events += obj(
        "id" to newId(), "gameId" to game.id, "eventType" to type, "phase" to phase, "occurredAt" to iso(now()),
        "sequenceNumber" to game.events.size + 1, "publicText" to publicText, "text" to text, "rolesVisible" to rolesVisible,
        "rolesVisibleAfterEvent" to after, *extra,
    )
    (this as Object).notifyAll()
}

private fun Store.setLiveStatus(game: Game, status: String) {
    if (status == "finished" && game.liveStatus != "finished" && game.isPublicLive) {
        val result = WINNERS[game.snapshot.s("winningTeam")?.lowercase()] ?: "Игра завершена"
        appendEvent(game, "game_finished", game.snapshot.s("currentPhase") ?: "Result", result, result, true, true)
    }
    game.liveStatus = status
}

private fun lineupIdOf(game: Game) = game.snapshot.o("eventContext")?.s("lineupId") ?: game.snapshot.o("tournamentContext")?.s("lineupId")

/** Number of the game within its evening: the lineup's number, else its order among the evening's games. */
private fun Store.gameNumber(game: Game): Int = lineups[lineupIdOf(game)]?.gameNumber
    ?: games.values.filter { !it.deleted && it.eventId != null && it.eventId == game.eventId }
        .sortedBy { it.snapshot.d("createdAtEpochSeconds") ?: 0.0 }.indexOf(game).let { if (it < 0) 1 else it + 1 }

fun Store.liveJson(g: Game): JsonObject {
    val visible = g.rolesVisible || g.liveStatus == "finished"
    return obj(
        "id" to g.id, "title" to g.snapshot.s("title"), "liveStatus" to g.liveStatus, "clubName" to clubName(g.clubId),
        "tournamentName" to g.snapshot.o("tournamentContext")?.s("title"), "gameLabel" to "Игра ${gameNumber(g)}", "judgeName" to judgeName(g),
        "eventCount" to g.events.size, "rolesVisibleToViewers" to visible,
        "players" to g.snapshot.objs("players").map {
            obj("seatNumber" to it.i("seatNumber"), "name" to it.s("name"), "role" to if (visible) it.s("role")?.lowercase() else "")
        },
        "tableStrength" to strength(g.snapshot.objs("players").map { it.s("sourceUserId") }),
        "winningTeam" to g.snapshot.s("winningTeam")?.lowercase().orEmpty(),
    )
}

fun Store.protocolHtml(g: Game): String {
    fun esc(text: String?) = text.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val result = toPlayed(g)
    val s = g.snapshot
    val date = result?.playedAt ?: g.updatedAt
    val rows = s.objs("players").sortedBy { it.i("seatNumber") }.joinToString("\n") { p ->
        val seat = result?.seats?.firstOrNull { it.snapshotId == p.s("id") }
        "<tr><td>${p.i("seatNumber")}</td><td>${esc(p.s("name"))}</td><td>${ROLE_NAMES[p.s("role")?.lowercase()] ?: ""}</td>" +
            "<td>${p.i("fouls") ?: 0}</td><td>${seat?.let { fmt(it.score) } ?: ""}</td><td>${if (seat?.bestMove == true) "ЛХ" else ""}</td></tr>"
    }
    return """<!DOCTYPE html>
<html lang="ru"><head><meta charset="utf-8"><title>${esc(s.s("title"))}</title></head><body>
<h1>Протокол игры: ${esc(s.s("title"))}</h1>
<p>Клуб: ${esc(clubName(g.clubId))}<br>Дата: ${DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(date.atZone(MOSCOW))}<br>Судья: ${esc(judgeName(g))}<br>Итог: ${WINNERS[result?.winner] ?: "игра не завершена"}</p>
<table border="1"><tr><th>Место</th><th>Игрок</th><th>Роль</th><th>Фолы</th><th>Баллы</th><th>Лучший ход</th></tr>
$rows
</table></body></html>
"""
}

private fun Call.ownGame(): Game {
    val game = store.games[param(0)]?.takeIf { !it.deleted } ?: throw Fail(404, "not_found")
    if (game.ownerUserId != account.id) throw Fail(403, "forbidden")
    return game
}

private fun Store.lineupJson(l: Lineup, me: Account): JsonObject {
    val game = games.values.firstOrNull { !it.deleted && lineupIdOf(it) == l.id }
    val state = when {
        game?.snapshot?.s("winningTeam") != null -> "completed"
        l.claimedBy == me.id -> "yours"
        l.claimedBy != null -> "claimed"
        else -> "ready"
    }
    return obj(
        "id" to l.id, "eventId" to l.eventId, "tournamentId" to l.tournamentId, "title" to l.title, "gameNumber" to l.gameNumber,
        "seats" to l.seats.map { (seat, nickname, playerId) -> obj("seatNumber" to seat, "nickname" to nickname, "playerId" to playerId) },
        "gameId" to (game?.id ?: l.gameId), "state" to state, "phase" to (game?.snapshot?.s("currentPhase")?.replaceFirstChar { it.lowercase() } ?: "setup"),
    )
}

private fun Call.demoSession(): DemoSession {
    val session = token?.let { store.demoSessions[it] } ?: throw Fail(401, "authentication_required")
    if (now().isAfter(session.grant.expiresAt)) throw Fail(401, "session_expired")
    return session
}

private fun Call.demoGame(session: DemoSession): DemoGame? = store.demoGames[param(0)]?.takeIf { !it.deleted && it.grantId == session.grant.id }

fun Router.gameRoutes() {
    put("/v1/games/*") {
        val snapshot = body.o("snapshot") ?: throw Fail(400, "snapshot_required")
        val owner = accountOrNull?.id ?: body.s("ownerUserId") ?: throw Fail(400, "owner_required")
        val existing = store.games[param(0)]
        if (existing != null && existing.ownerUserId != owner) throw Fail(403, "forbidden")
        if (existing?.deleted == true) throw Fail(409, "game_deleted")
        val game = existing ?: Game(param(0), owner, snapshot).also { store.games[it.id] = it }
        game.snapshot = snapshot
        game.revision++
        game.updatedAt = now()
        body.o("broadcast")?.let { b ->
            game.isPublicLive = b.b("isPublicLive") ?: true
            b.s("clubId")?.let { game.clubId = it }
            b.s("gameEventId")?.let { game.eventId = it }
            b.b("rolesVisibleToViewers")?.let { game.rolesVisible = it }
            b.s("liveStatus")?.let { store.setLiveStatus(game, it) }
        }
        val context = snapshot.o("eventContext")
        game.eventId = game.eventId ?: context?.s("eventId")
        game.clubId = game.clubId ?: context?.s("clubId") ?: snapshot.o("tournamentContext")?.s("clubId")
        if (snapshot.s("winningTeam") != null) store.setLiveStatus(game, "finished")
        obj("id" to game.id, "revision" to game.revision)
    }
    get("/v1/games") {
        val owner = q("ownerUserId")
        obj("games" to store.games.values.filter { !it.deleted && (owner == null || it.ownerUserId == owner) }.sortedByDescending { it.updatedAt }
            .take(qi("limit", 50)).map { obj("id" to it.id, "title" to it.snapshot.s("title"), "currentPhase" to it.snapshot.s("currentPhase"), "syncRevision" to it.revision, "snapshot" to it.snapshot) })
    }
    get("/v1/games/*") {
        val g = store.games[param(0)]?.takeIf { !it.deleted } ?: throw Fail(404, "not_found")
        val live = store.liveJson(g)
        obj("game" to JsonObject(live - setOf("players", "eventCount", "tableStrength", "clubName")).with("snapshot" to obj("players" to live["players"])))
    }
    post("/v1/games/*/delete") {
        ownGame().deleted = true
        obj("deleted" to true)
    }
    patch("/v1/games/*/broadcast") {
        val game = ownGame()
        body.b("rolesVisibleToViewers")?.let { game.rolesVisible = it }
        body.s("liveStatus")?.let { store.setLiveStatus(game, it) }
        game.isPublicLive = true
        obj("liveStatus" to game.liveStatus, "rolesVisibleToViewers" to game.rolesVisible)
    }
    post("/v1/games/*/events") {
        val game = ownGame()
        val clientId = body.s("clientEventId")
        if (clientId != null && !game.clientEventIds.add(clientId)) return@post obj("duplicate" to true)
        val type = body.s("eventType") ?: throw Fail(400, "event_type_required")
        when (type) {
            "broadcast_paused" -> game.liveStatus = "paused"
            "broadcast_resumed" -> game.liveStatus = "live"
        }
        val publicText = body.s("publicText").orEmpty()
        store.appendEvent(game, type, body.s("phase").orEmpty(), publicText, body.s("privateText") ?: publicText, body.b("rolesVisible") ?: false,
            if (type == "broadcast_roles_visibility_changed") game.rolesVisible else null,
            "actorSnapshotPlayerId" to body.s("actorSnapshotPlayerId"), "seatNumber" to body.i("seatNumber"))
        obj("sequenceNumber" to game.events.size)
    }
    get("/v1/games/*/events") {
        val g = store.games[param(0)]?.takeIf { !it.deleted } ?: throw Fail(404, "not_found")
        obj("events" to g.events.takeLast(qi("limit", 200)))
    }
    stream("/v1/games/*/stream") {
        val id = param(0)
        var seen = qi("afterSequence", 0)
        synchronized(store) { store.games[id]?.takeIf { !it.deleted } ?: throw Fail(404, "not_found") }
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            out.write(": connected\n\n".toByteArray()); out.flush()
            while (true) {
                val batch = synchronized(store) {
                    fun pending() = store.games[id]?.events?.filter { (it.i("sequenceNumber") ?: 0) > seen }.orEmpty()
                    if (pending().isEmpty() && !store.closed) (store as Object).wait(1_000)
                    if (store.closed) null else pending()
                } ?: break
                if (batch.isEmpty()) out.write(": keep-alive\n\n".toByteArray())
                batch.forEach { out.write("data: $it\n\n".toByteArray()); seen = it.i("sequenceNumber") ?: seen }
                out.flush()
            }
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
        null
    }
    get("/v1/games/*/protocol.html") {
        account
        val g = store.games[param(0)]?.takeIf { !it.deleted } ?: throw Fail(404, "not_found")
        Reply(200, "text/html; charset=utf-8", store.protocolHtml(g).toByteArray())
    }
    get("/v1/broadcast/time") { account; obj("serverNowMs" to System.currentTimeMillis()) }
    get("/v1/live-games") {
        val order = listOf("live", "paused", "scheduled", "finished")
        obj("games" to store.games.values.filter { g ->
            !g.deleted && g.isPublicLive && (g.liveStatus != "finished" || g.updatedAt.isAfter(now().minus(Duration.ofHours(3))))
        }.sortedWith(compareBy<Game> { order.indexOf(it.liveStatus) }.thenByDescending { it.updatedAt }).take(qi("limit", 20)).map { store.liveJson(it) })
    }

    get("/v1/me/judge-game-events") {
        val me = account
        val from = now().minus(Duration.ofDays(1))
        obj("events" to store.events.values.filter { e ->
            e.status != "draft" && e.scheduledAt.isAfter(from) && (me.rolesIn(e.clubId).any { it in JUDGE_ROLES } || (me.playerId != null && e.judgePlayerId == me.playerId))
        }.sortedBy { it.scheduledAt }.take(qi("limit", 50)).map { e ->
            val club = store.clubs.getValue(e.clubId)
            obj("id" to e.id, "clubId" to e.clubId, "title" to e.title, "clubName" to club.name, "city" to club.city, "scheduledAt" to iso(e.scheduledAt),
                "timezone" to e.timezone, "hasLiveGame" to store.games.values.any { !it.deleted && it.isPublicLive && it.eventId == e.id && it.liveStatus != "finished" },
                "status" to e.status)
        })
    }
    get("/v1/judge/events") {
        val club = store.club(q("clubId")) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, JUDGE_ROLES)
        // The club's prepared evenings: those the organiser has set lineups for.
        obj("events" to store.events.values.filter { e -> e.clubId == club.id && e.status != "draft" && e.scheduledAt.isAfter(now().minus(Duration.ofDays(7))) && store.lineups.values.any { it.eventId == e.id } }
            .sortedBy { it.scheduledAt }.map { e ->
                obj("id" to e.id, "clubId" to e.clubId, "title" to e.title, "scheduledAt" to iso(e.scheduledAt), "formatTimezone" to e.timezone,
                    "status" to e.status, "formatId" to null, "formatName" to null, "formatMonth" to null)
            })
    }
    get("/v1/judge/events/*/lineups") {
        val me = account
        val e = store.events[param(0)] ?: throw Fail(404, "event_not_found")
        me.requireRole(e.clubId, JUDGE_ROLES)
        obj("lineups" to store.lineups.values.filter { it.eventId == e.id }.sortedBy { it.gameNumber }.map { store.lineupJson(it, me) })
    }
    get("/v1/judge/tournaments") {
        val club = store.club(q("clubId")) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, JUDGE_ROLES)
        obj("tournaments" to store.tournaments.values.filter { it.clubId == club.id && it.status != "completed" }.map {
            obj("id" to it.id, "clubId" to it.clubId, "title" to it.title, "externalTournamentId" to it.externalId)
        })
    }
    get("/v1/judge/tournaments/*/lineups") {
        val me = account
        val t = store.tournaments[param(0)] ?: throw Fail(404, "not_found")
        me.requireRole(t.clubId, JUDGE_ROLES)
        obj("lineups" to store.lineups.values.filter { it.tournamentId == t.id }.sortedBy { it.gameNumber }.map { store.lineupJson(it, me) })
    }
    post("/v1/judge/lineups/*/claim") {
        val me = account
        val l = store.lineups[param(0)] ?: throw Fail(404, "not_found")
        me.requireRole(l.clubId, JUDGE_ROLES)
        if (l.claimedBy != null && l.claimedBy != me.id) throw Fail(409, "lineup_already_claimed")
        l.claimedBy = me.id
        l.gameId = l.gameId ?: newId()
        obj("lineup" to store.lineupJson(l, me))
    }

    post("/v1/club/week-demo/exchange") {
        val grant = store.demoGrants[body.s("token")] ?: throw Fail(404, "club_week_demo_not_found")
        if (now().isAfter(grant.expiresAt)) throw Fail(410, "club_week_demo_expired")
        val token = "demo-${newId()}"
        store.demoSessions[token] = DemoSession(grant, body.s("deviceName").orEmpty())
        obj("sessionToken" to token)
    }
    get("/v1/club/week-demo/me") {
        val session = demoSession()
        obj("grantId" to session.grant.id, "clubName" to store.clubName(session.grant.clubId), "expiresAt" to iso(session.grant.expiresAt))
    }
    get("/v1/club/week-demo/games/*") {
        val session = demoSession()
        val game = demoGame(session) ?: throw Fail(404, "club_week_demo_game_not_found")
        obj("game" to obj("revision" to game.revision, "canEdit" to (game.device == session.device && !game.completed), "completed" to game.completed))
    }
    put("/v1/club/week-demo/games/*") {
        val session = demoSession()
        val snapshot = body.o("snapshot") ?: throw Fail(400, "snapshot_required")
        val game = demoGame(session)
        when {
            game != null && game.device != session.device -> throw Fail(409, "club_week_demo_game_owned_by_another_device")
            game?.completed == true -> throw Fail(409, "club_week_demo_game_completed")
            (body.i("revision") ?: 0) != (game?.revision ?: 0) -> throw Fail(409, "club_week_demo_revision_conflict")
        }
        val saved = game ?: DemoGame(param(0), session.grant.id, session.device).also { store.demoGames[it.id] = it }
        saved.snapshot = snapshot
        saved.title = body.s("title") ?: snapshot.s("title").orEmpty()
        saved.completed = body.b("completed") ?: false
        saved.winningTeam = body.s("winningTeam")
        saved.revision++
        obj("revision" to saved.revision)
    }
    delete("/v1/club/week-demo/games/*") {
        val session = demoSession()
        val game = demoGame(session) ?: throw Fail(404, "club_week_demo_game_not_found")
        if (game.device != session.device) throw Fail(409, "club_week_demo_game_owned_by_another_device")
        if ((body.i("revision") ?: -1) != game.revision) throw Fail(409, "club_week_demo_revision_conflict")
        game.deleted = true
        game.revision++
        obj("id" to game.id, "deleted" to true, "revision" to game.revision)
    }
}
