/*
 * Stand-in for the app's backend, which is not part of this project: player search, external
 * (GoMafia) profiles, public player profiles, and each player's progress, statistics, personal
 * history and game insights, all computed from the stored games and tournaments.
 */
package app.velvilin.stubs.backend

import kotlinx.serialization.json.JsonObject

private val ROLE_TITLES = mapOf("civilian" to "Мирный", "sheriff" to "Шериф", "mafia" to "Мафия", "don" to "Дон")

/** The tournament row `T` of the player screens. */
private fun Store.tournamentRow(t: Tournament, playerId: String): JsonObject {
    val rank = t.standings.indexOfFirst { it.first == playerId } + 1
    return obj(
        "id" to t.id, "title" to t.title, "clubName" to clubName(t.clubId), "date" to t.startsOn, "rank" to rank,
        "participantCount" to t.standings.size, "isWinner" to (rank == 1 && t.status == "completed"),
        "nominations" to t.nominations.filter { it.first == playerId }.map { it.second }, "clubId" to t.clubId, "tournamentId" to t.externalId,
    )
}

private fun Store.tournamentsOf(playerId: String) =
    tournaments.values.filter { t -> t.standings.any { it.first == playerId } }.sortedByDescending { it.startsOn }

/** The progress document (E63) of a player. */
fun Store.progress(playerId: String): JsonObject {
    val p = player(playerId) ?: throw Fail(404, "player_not_found")
    val all = played()
    val mine = all.filter { it.seatOf(p.id) != null }
    val ranking = aggregate(all)
    val rank = ranking.indexOfFirst { it.playerId == p.id } + 1
    val agg = ranking.firstOrNull { it.playerId == p.id }
    val club = club(p.clubId)
    val recent = mine.reversed().take(5).map { it.progressGame(p.id) }
    val tours = tournamentsOf(p.id)
    val last = mine.lastOrNull()
    val before = aggregate(all.filter { it !== last })
    var cumulative = 0.0
    return obj(
        "playerId" to p.id, "status" to if (mine.isEmpty()) "collecting" else "ready",
        "scope" to obj(
            "label" to "Рейтинг VelviLin", "provisional" to (mine.size < QUALIFICATION_GAMES), "source" to "velvilin", "ratingSystem" to "velvilin_points",
            "clubId" to club?.id, "clubName" to club?.name, "startsOn" to mine.firstOrNull()?.playedAt?.let(::iso)?.take(10), "endsOn" to null,
        ),
        "recentGames" to recent,
        "metrics" to obj("gamesPlayed" to (agg?.games ?: 0), "wins" to (agg?.wins ?: 0), "ratingPoints" to (agg?.points ?: 0.0), "winRatePercent" to (agg?.winRate ?: 0.0)),
        "qualificationGames" to QUALIFICATION_GAMES, "gamesUntilQualified" to maxOf(0, QUALIFICATION_GAMES - mine.size),
        "history" to obj(
            "appearances" to tours.size, "tournamentWins" to tours.count { tournamentRow(it, p.id).b("isWinner") == true },
            "top3" to tours.count { t -> t.standings.indexOfFirst { it.first == p.id } in 0..2 }, "clubNames" to tours.map { clubName(it.clubId) }.distinct(),
        ),
        "asOf" to iso(now()), "nickname" to p.nickname, "warnings" to emptyList<String>(),
        "insights" to last?.let { lastGame ->
            val evening = mine.filter { it.eventId != null && it.eventId == lastGame.eventId }
            obj(
                "ratingSystem" to "velvilin_points", "recentGames" to recent,
                "evening" to events[lastGame.eventId]?.let { e -> obj("id" to e.id, "title" to e.title, "playedAt" to iso(e.scheduledAt), "games" to evening.map { it.progressGame(p.id) }) },
                "previousRank" to before.indexOfFirst { it.playerId == p.id }.takeIf { it >= 0 }?.plus(1),
                "previousRating" to before.firstOrNull { it.playerId == p.id }?.points, "rank" to rank.takeIf { it > 0 },
                "ratingDelta" to lastGame.seatOf(p.id)!!.score,
                "trend" to obj("baselineRating" to 0.0, "calculation" to "cumulative_points", "points" to mine.map { g ->
                    cumulative += g.seatOf(p.id)!!.score
                    obj("gameId" to g.game.id, "playedAt" to iso(g.playedAt), "ratingPoints" to cumulative)
                }),
            )
        },
        "tournamentHighlights" to if (tours.isEmpty()) null else obj(
            "latest" to tournamentRow(tours.first(), p.id),
            "best" to tournamentRow(tours.minBy { t -> t.standings.indexOfFirst { it.first == p.id } }, p.id),
        ),
    )
}

fun Router.playerRoutes() {
    get("/v1/players") {
        val query = q("query")?.trim().orEmpty()
        val found = store.players.values.filter { query.isEmpty() || it.nickname.contains(query, true) || it.fullName.contains(query, true) }
        obj("players" to found.take(qi("limit", 8)).map {
            obj("id" to it.id, "canonicalName" to it.nickname, "nickname" to it.nickname, "clubName" to store.clubName(it.clubId),
                "fullName" to it.fullName, "externalId" to it.gomafiaId)
        })
    }
    get("/v1/external-profiles") {
        val query = q("query")?.trim().orEmpty()
        if (q("source") != "gomafia") throw Fail(400, "unsupported_source")
        obj("externalProfiles" to store.players.values.filter { it.gomafiaId != null && (query.isEmpty() || it.nickname.contains(query, true)) }
            .take(qi("limit", 8)).map { obj("externalId" to it.gomafiaId, "nickname" to it.nickname, "clubName" to store.clubName(it.clubId)) })
    }
    get("/v1/players/*/public-profile") {
        val p = store.player(param(0)) ?: throw Fail(404, "player_not_found")
        obj("requestedPlayerId" to param(0), "playerId" to p.id, "nickname" to p.nickname, "avatarUrl" to p.avatarUrl, "clubName" to store.clubName(p.clubId), "city" to p.city)
    }
    get("/v1/players/*/progress") { store.progress(param(0)) }
    get("/v1/players/*/progress/details") {
        val progress = store.progress(param(0))
        val id = progress.s("playerId")!!
        val mine = store.played().filter { it.seatOf(id) != null }.reversed()
        val offset = qi("offset", 0)
        val limit = qi("limit", 50)
        val roles = mine.groupBy { it.seatOf(id)!!.role }
        obj(
            "progress" to progress,
            "protocols" to obj(
                "total" to mine.size, "games" to mine.drop(offset).take(limit).map { it.progressGame(id) },
                "roles" to roles.map { (role, games) -> obj("role" to role, "gamesPlayed" to games.size, "wins" to games.count { it.seatOf(id)!!.isWinner }) },
                "nextOffset" to (offset + limit).takeIf { it < mine.size }, "label" to "Протоколы игр", "offset" to offset,
            ),
            "tournaments" to store.tournamentsOf(id).map { store.tournamentRow(it, id) },
        )
    }
    get("/v1/me/stats") {
        val me = account
        val all = store.played()
        val ranking = aggregate(all)
        val agg = ranking.firstOrNull { it.playerId == me.playerId }
        var total = 0.0
        val history = all.filter { me.playerId != null && it.seatOf(me.playerId!!) != null }.map { g ->
            val seat = g.seatOf(me.playerId!!)!!
            total += seat.score
            obj("id" to g.game.id, "title" to g.title, "clubName" to store.clubName(g.clubId), "isWinner" to seat.isWinner, "ratingDelta" to seat.score, "ratingAfter" to total)
        }
        obj(
            "summary" to obj(
                "gamesPlayed" to (agg?.games ?: 0), "isQualified" to (agg?.qualified ?: false),
                "gamesUntilQualified" to maxOf(0, QUALIFICATION_GAMES - (agg?.games ?: 0)), "rank" to agg?.let { ranking.indexOf(it) + 1 },
            ),
            "history" to history.reversed().take(qi("limit", 30)),
        )
    }
    get("/v1/me/game-insights") {
        val me = account
        val playerId = me.playerId ?: return@get obj("status" to "player_profile_required", "scope" to "personal", "minimumGames" to QUALIFICATION_GAMES, "completedGames" to 0, "items" to emptyList<Any>())
        val mine = store.played().filter { it.seatOf(playerId) != null }
        if (mine.size < QUALIFICATION_GAMES) {
            return@get obj("status" to "collecting", "scope" to "personal", "minimumGames" to QUALIFICATION_GAMES, "completedGames" to mine.size, "items" to emptyList<Any>())
        }
        fun confidence(n: Int) = when { n >= 10 -> "high"; n >= 5 -> "medium"; else -> "low" }
        val items = mutableListOf<JsonObject>()
        mine.groupBy { it.seatOf(playerId)!!.role }.maxByOrNull { (_, games) -> games.count { it.seatOf(playerId)!!.isWinner } * 1.0 / games.size }?.let { (role, games) ->
            val wins = games.count { it.seatOf(playerId)!!.isWinner }
            items += obj("id" to "best-role", "title" to "Сильнейшая роль", "summary" to "${ROLE_TITLES[role] ?: role}: $wins побед из ${games.size}",
                "kind" to "role_performance", "caution" to if (games.size < 5) "Выборка пока небольшая" else null, "confidence" to confidence(games.size), "sampleSize" to games.size)
        }
        val partners = mine.flatMap { g -> val me2 = g.seatOf(playerId)!!; g.seats.filter { it.playerId != null && it.playerId != playerId && it.team == me2.team }.map { it.playerId!! to me2.isWinner } }
        partners.groupBy { it.first }.maxByOrNull { it.value.size }?.let { (partnerId, rows) ->
            items += obj("id" to "frequent-partner", "title" to "Частый партнёр", "summary" to "С ${store.player(partnerId)?.nickname} вы играли в одной команде ${rows.size} раз, побед: ${rows.count { it.second }}",
                "kind" to "relationship_map", "caution" to null, "confidence" to confidence(rows.size), "sampleSize" to rows.size)
        }
        obj("status" to "ready", "scope" to "personal", "minimumGames" to QUALIFICATION_GAMES, "completedGames" to mine.size, "items" to items)
    }
}
