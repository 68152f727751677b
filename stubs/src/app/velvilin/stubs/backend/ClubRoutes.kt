/*
 * Stand-in for the app's backend, which is not part of this project: the club directory,
 * leaderboards, club statistics, awards, influence, sports rating, tournaments and history (all
 * computed from the stored games and tournaments), history imports, Club OS web sessions and club
 * invites.
 */
package app.velvilin.stubs.backend

import java.time.Duration
import kotlinx.serialization.json.JsonObject

/** Clubs' leaderboard rows: games played at the club, ranked by games. */
fun Store.clubRows(only: (Club) -> Boolean = { true }): List<JsonObject> {
    val all = played()
    return clubs.values.filter(only).map { club -> club to all.filter { it.clubId == club.id } }
        .filter { (club, games) -> club.connected || games.isNotEmpty() }
        .sortedByDescending { it.second.size }
        .mapIndexed { index, (club, games) ->
            val points = games.sumOf { g -> g.seats.sumOf { it.score } }
            obj(
                "id" to "club:${club.id}", "title" to club.name, "subtitle" to if (club.connected) "VelviLin · ${club.city}" else club.city,
                "value" to "Игр: ${games.size}", "source" to if (club.connected) "velvilin" else "club", "gamesPlayed" to games.size,
                "totalPoints" to points, "averagePoints" to if (games.isEmpty()) 0.0 else points / games.size,
                "logoUrl" to club.logoUrl, "logoBackground" to club.logoBackground, "clubId" to club.id, "rank" to index + 1,
                "ratingSystem" to "sports-mafia-games",
            )
        }
}

/** Players' leaderboard rows over all finished games. */
fun Store.playerRows(): List<JsonObject> = aggregate(played()).mapIndexed { index, agg ->
    val p = player(agg.playerId)!!
    val club = club(p.clubId)
    obj(
        "id" to p.id, "title" to p.nickname, "subtitle" to listOfNotNull(club?.name, p.city.ifBlank { null }).joinToString(" · "),
        "value" to "${fmt(agg.points)} очк.", "source" to "velvilin", "gamesPlayed" to agg.games, "wins" to agg.wins,
        "winRatePercent" to agg.winRate, "ratingPoints" to agg.rating, "bestMoveMarks" to agg.bestMoves, "totalPoints" to agg.points,
        "averagePoints" to agg.average, "avatarUrl" to p.avatarUrl, "logoUrl" to club?.logoUrl, "logoBackground" to (club?.logoBackground ?: "dark"),
        "clubId" to club?.id, "rank" to index + 1, "ratingSystem" to "velvilin_points",
    )
}

/** Influence at a club over the last 90 days: a point per game and a point per evening attended. */
fun Store.influence(clubId: String): List<Pair<Agg, Int>> =
    aggregate(played().filter { it.clubId == clubId && it.playedAt.isAfter(now().minus(Duration.ofDays(90))) })
        .map { it to it.games + it.nights.size }.sortedByDescending { it.second }

private fun Call.club(id: String): Club = store.club(id) ?: throw Fail(404, "not_found")

private fun Store.tournamentRef(clubId: String, id: String) =
    tournaments.values.firstOrNull { it.clubId == clubId && (it.id == id || it.externalId == id) } ?: throw Fail(404, "not_found")

fun Router.clubRoutes() {
    get("/v1/clubs/home-directory") {
        obj("clubs" to store.clubs.values.map {
            obj("id" to it.id, "name" to it.name, "city" to it.city, "logoUrl" to it.logoUrl, "logoBackground" to it.logoBackground, "isConnected" to it.connected)
        })
    }
    get("/v1/clubs/connected") { obj("clubs" to store.clubRows { it.connected }) }
    get("/v1/stats/leaderboards") {
        val limit = qi("limit", 30)
        obj("leaderboards" to obj("players" to store.playerRows().take(limit), "clubs" to store.clubRows().take(limit)))
    }
    get("/v1/clubs/*/statistics") {
        val club = club(param(0))
        val season = q("season")?.toIntOrNull()
        val all = store.played().filter { it.clubId == club.id }
        val games = all.filter { season == null || it.year == season }
        val aggs = aggregate(games)
        val limit = qi("limit", 30)
        val seats = games.flatMap { it.seats }
        obj(
            "summary" to obj(
                "gamesPlayed" to games.size, "gameEvenings" to games.map { it.eventId ?: it.playedAt.atZone(MOSCOW).toLocalDate().toString() }.distinct().size,
                "uniquePlayers" to seats.map { it.playerId ?: it.name.lowercase() }.distinct().size,
                "civiliansWins" to games.count { it.winner == "civilians" }, "mafiaWins" to games.count { it.winner == "mafia" },
                "civiliansWinRatePercent" to if (games.isEmpty()) 0.0 else games.count { it.winner == "civilians" } * 100.0 / games.size,
                "mafiaWinRatePercent" to if (games.isEmpty()) 0.0 else games.count { it.winner == "mafia" } * 100.0 / games.size,
                "totalPoints" to seats.sumOf { it.score }, "averagePoints" to if (seats.isEmpty()) 0.0 else seats.sumOf { it.score } / seats.size,
                "lastPlayedAt" to games.lastOrNull()?.playedAt?.let(::iso),
            ),
            "players" to aggs.take(limit).mapIndexed { i, agg -> store.playerStatsRow(agg, i + 1) },
            "consiglierePlayers" to emptyList<Any>(),
            "games" to games.reversed().take(limit).map { g ->
                val event = store.events[g.eventId]
                obj(
                    "id" to g.game.id, "title" to g.title, "gameNumber" to g.number, "gameLabel" to g.label(), "playedAt" to iso(g.playedAt),
                    "winningTeam" to g.winner, "judgeName" to store.judgeName(g.game), "eventId" to event?.id, "eventTitle" to event?.title,
                    "eventScheduledAt" to event?.scheduledAt?.let(::iso), "source" to "velvilin", "hasEventProtocol" to (event != null),
                    "players" to g.seats.sortedBy { it.seat }.map { s ->
                        obj(
                            "id" to s.snapshotId, "playerId" to s.playerId, "seatNumber" to s.seat, "name" to s.name, "role" to s.role, "team" to s.team,
                            "isWinner" to s.isWinner, "scorePoints" to s.score, "bonusPoints" to s.bonus, "penaltyPoints" to s.penalty,
                            "foulCount" to s.fouls, "technicalFoulCount" to s.techFouls, "hasBestMove" to s.bestMove, "avatarUrl" to store.player(s.playerId)?.avatarUrl,
                        )
                    },
                )
            },
            "methodology" to obj(
                "id" to "velvilin-points", "qualificationGames" to QUALIFICATION_GAMES, "includedGames" to "Завершённые игры клуба в VelviLin",
                "playerRatingFormula" to "Победа — 1 очко, плюс дополнительные и минус штрафные баллы", "clubMetric" to "Сыгранные игры",
                "externalRatingsCombined" to false,
            ),
            "club" to obj("id" to club.id, "name" to club.name, "city" to club.city, "logoUrl" to club.logoUrl, "logoBackground" to club.logoBackground),
            "season" to season,
            "availableSeasons" to (all.map { it.year } + now().atZone(MOSCOW).year).distinct().sortedDescending(),
            "archiveCoverage" to obj(
                "sourceKey" to "velvilin", "sourceCutoff" to null, "historicalGames" to 0, "nativeGames" to games.size, "reviewGames" to 0,
                "separateFormatGames" to 0, "consigliereEntries" to 0, "unresolvedIdentities" to seats.count { it.playerId == null }, "historyUrl" to null,
            ),
        )
    }
    get("/v1/clubs/*/awards") {
        val club = club(param(0))
        val awards = store.tournaments.values.filter { it.clubId == club.id && it.status == "completed" }.flatMap { t ->
            val year = t.startsOn?.take(4)
            (listOfNotNull(t.standings.firstOrNull()?.let { "Победитель турнира" to it.first }) + t.nominations.map { it.second to it.first })
                .map { (title, playerId) -> obj("title" to title, "recipientName" to store.player(playerId)?.nickname, "tournamentName" to t.title, "year" to year) }
        }
        val byYear = store.played().filter { it.clubId == club.id }.groupBy { it.year }
        obj(
            "awards" to awards.take(qi("limit", 8)),
            "seasons" to byYear.keys.sortedDescending().map { year ->
                obj("title" to "Сезон $year", "year" to year, "finalWinnerName" to aggregate(byYear.getValue(year)).firstOrNull()?.let { store.player(it.playerId)?.nickname })
            },
        )
    }
    get("/v1/clubs/*/influence") {
        val club = club(param(0))
        obj("windowDays" to 90, "standings" to store.influence(club.id).mapIndexed { i, (agg, points) ->
            obj("displayName" to store.player(agg.playerId)?.nickname, "points" to points, "games" to agg.games, "nights" to agg.nights.size, "position" to i + 1)
        })
    }
    get("/v1/me/club-influence") {
        val me = account
        val all = store.played()
        obj("clubs" to store.clubs.values.mapNotNull { club ->
            val lifetime = aggregate(all.filter { it.clubId == club.id }).firstOrNull { it.playerId == me.playerId } ?: return@mapNotNull null
            val standings = store.influence(club.id)
            val position = standings.indexOfFirst { it.first.playerId == me.playerId }
            obj(
                "club" to obj("name" to club.name), "lifetimeGames" to lifetime.games, "lifetimeNights" to lifetime.nights.size,
                "current" to if (position < 0) null else obj("position" to position + 1, "points" to standings[position].second),
            )
        })
    }
    get("/v1/public-stats/players") {
        val club = club(q("clubId") ?: throw Fail(400, "club_required"))
        val season = q("season")?.toIntOrNull()
        val games = store.played().filter { it.clubId == club.id && (season == null || it.year == season) }
        obj(
            "players" to aggregate(games).take(qi("limit", 100)).mapIndexed { i, agg ->
                val p = store.player(agg.playerId)!!
                obj(
                    "playerId" to p.id, "title" to p.nickname, "avatarUrl" to p.avatarUrl, "gamesPlayed" to agg.games, "wins" to agg.wins,
                    "totalPoints" to agg.points, "bonusPoints" to agg.bonus, "penaltyPoints" to agg.penalty, "averagePoints" to agg.average,
                    "winRatePercent" to agg.winRate, "ratingPoints" to agg.rating, "bestMoveMarks" to agg.bestMoves, "isQualified" to agg.qualified,
                    "gamesUntilQualified" to maxOf(0, QUALIFICATION_GAMES - agg.games), "rank" to i + 1,
                    "ratingDelta" to games.lastOrNull { it.seatOf(p.id) != null }?.seatOf(p.id)?.score,
                )
            },
            "methodology" to obj("qualificationGames" to QUALIFICATION_GAMES),
        )
    }
    get("/v1/public-tournaments") {
        val club = club(q("clubId") ?: throw Fail(400, "club_required"))
        val list = store.tournaments.values.filter { it.clubId == club.id }
        val played = store.played()
        obj("total" to list.size, "items" to list.take(qi("limit", 100)).map { t ->
            val games = played.filter { it.tournamentId == t.id }
            obj(
                "key" to t.id, "source" to "velvilin", "sourceLabel" to "VelviLin", "externalTournamentId" to t.externalId, "title" to t.title,
                "status" to t.status, "sourceGameCount" to null, "exactGameCount" to games.size,
                "participantCount" to maxOf(t.standings.size, games.flatMap { g -> g.seats.map { it.playerId ?: it.name } }.distinct().size),
                "awardCount" to t.nominations.size + if (t.status == "completed" && t.standings.isNotEmpty()) 1 else 0,
            )
        })
    }
    get("/v1/clubs/*/history/tournaments/*") {
        val club = club(param(0))
        val t = store.tournamentRef(club.id, param(1))
        val games = store.played().filter { it.tournamentId == t.id }
        obj(
            "tournament" to obj("externalTournamentId" to t.externalId, "title" to t.title, "status" to t.status, "startsOn" to t.startsOn, "endsOn" to t.endsOn),
            "standings" to t.standings.mapIndexed { i, (playerId, points) ->
                val count = games.count { it.seatOf(playerId) != null }
                obj("externalPlayerId" to playerId, "name" to store.player(playerId)?.nickname.orEmpty(), "rank" to i + 1, "gamesPlayed" to count.takeIf { it > 0 },
                    "totalPoints" to points, "averagePoints" to if (count > 0) points / count else null)
            },
            "teams" to emptyList<Any>(),
            "winners" to if (t.status != "completed") emptyList() else t.standings.take(1).map { (playerId, _) ->
                obj("scope" to "tournament", "subjectKey" to playerId, "name" to store.player(playerId)?.nickname.orEmpty(), "status" to "confirmed")
            },
            "nominations" to t.nominations.map { (playerId, label) ->
                obj("key" to label, "externalPlayerId" to playerId, "name" to store.player(playerId)?.nickname.orEmpty(), "label" to label)
            },
        )
    }
    get("/v1/clubs/*/history") {
        val club = club(param(0))
        val year = q("year")?.toIntOrNull()
        val kind = q("kind") ?: "all"
        // The app's orders: by a count (most first) or, for "performance", by the average finish percentile alone.
        val sort = q("sort")?.takeIf { it in setOf("wins", "top3", "nominations", "appearances") }
        val all = store.tournaments.values.filter { it.clubId == club.id }
        val list = all.filter { year == null || it.startsOn?.take(4) == year.toString() }
        val rows = list.flatMap { t -> t.standings.mapIndexed { i, (playerId, _) -> Triple(t, playerId, i + 1) } }
        val players = rows.groupBy { it.second }.map { (playerId, entries) ->
            val nominations = list.sumOf { t -> t.nominations.count { it.first == playerId } }
            val wins = entries.count { it.third == 1 && it.first.status == "completed" }
            obj(
                "id" to playerId, "name" to store.player(playerId)?.nickname.orEmpty(), "appearances" to entries.size, "wins" to wins,
                "top3" to entries.count { it.third <= 3 }, "nominations" to nominations, "bestRank" to entries.minOf { it.third },
                "averageFinishPercentile" to entries.map { (it.first.standings.size - it.third + 1) * 100.0 / it.first.standings.size }.average(),
                "qualified" to (entries.size >= 2), "appearancesUntilQualified" to maxOf(0, 2 - entries.size),
            )
        }.sortedWith(compareByDescending<JsonObject> { sort?.let(it::i) ?: 0 }.thenByDescending { it.d("averageFinishPercentile") })
            .mapIndexed { i, row -> row.with("rank" to i + 1) }
        val offset = qi("offset", 0)
        val page = players.drop(offset).take(qi("limit", 500))
        val ratingYears = store.played().filter { it.clubId == club.id && (year == null || it.year == year) }.groupBy { it.year }
        obj(
            "clubId" to club.id, "clubName" to club.name,
            "years" to (all.mapNotNull { it.startsOn?.take(4)?.toIntOrNull() } + ratingYears.keys).distinct().sortedDescending(),
            "minimumAppearances" to 2,
            "summary" to obj(
                "completedTournaments" to list.count { it.status == "completed" }, "ongoingTournaments" to list.count { it.status != "completed" },
                "uniquePlayers" to players.size, "winners" to rows.filter { it.third == 1 && it.first.status == "completed" }.map { it.second }.distinct().size,
                "nominations" to list.sumOf { it.nominations.size },
            ),
            "players" to if (kind == "rating") emptyList() else page,
            "tournaments" to if (kind == "rating") emptyList() else list.map { t ->
                obj("id" to t.externalId, "title" to t.title, "startsOn" to t.startsOn, "sourceKind" to "tournament", "status" to t.status,
                    "participants" to t.standings.size, "winners" to if (t.status == "completed" && t.standings.isNotEmpty()) 1 else 0, "nominations" to t.nominations.size)
            },
            "hallOfFame" to players.filter { (it.i("wins") ?: 0) + (it.i("nominations") ?: 0) > 0 }.map { row ->
                val id = row.s("id")!!
                obj("id" to id, "name" to row.s("name"), "wins" to row.i("wins"), "nominations" to row.i("nominations"),
                    "labels" to list.flatMap { t -> t.nominations.filter { it.first == id }.map { it.second } + (if (t.status == "completed" && t.standings.firstOrNull()?.first == id) listOf("Победитель: ${t.title}") else emptyList()) })
            },
            "ratings" to if (kind == "club") emptyList() else ratingYears.keys.sortedDescending().map { y ->
                obj("year" to y, "title" to "Рейтинг $y", "standings" to aggregate(ratingYears.getValue(y)).mapIndexed { i, agg ->
                    obj("id" to agg.playerId, "name" to store.player(agg.playerId)?.nickname.orEmpty(), "rank" to i + 1, "gamesPlayed" to agg.games, "rating" to agg.points)
                })
            },
            "playersTotal" to players.size, "playersHasMore" to (offset + page.size < players.size),
        )
    }

    get("/v1/clubs/*/history-imports/*") { obj("job" to jobJson(importJob())) }
    post("/v1/clubs/*/history-imports/*/execute") {
        val job = importJob()
        if (job.status !in setOf("awaiting_source_auth", "failed")) throw Fail(409, "club_history_import_not_executable")
        val cookie = body.s("cookieHeader").orEmpty()
        if (cookie.isBlank() || !cookie.contains('=')) throw Fail(400, "mafiauniverse_authentication_required")
        // The MafiaUniverse crawl is outside this stand-in: the preview is built from the club's known tournaments.
        val list = store.tournaments.values.filter { it.clubId == job.clubId && (job.years.isEmpty() || it.startsOn?.take(4)?.toIntOrNull() in job.years) }
        // Games are those of the imported tournaments; rating rows are the seasons' standings, as the club history lists them.
        val played = store.played().filter { it.clubId == job.clubId }
        job.summary = obj(
            "seasonCount" to job.years.size, "ratingRowCount" to job.years.sumOf { y -> aggregate(played.filter { it.year == y }).size },
            "tournamentCount" to list.size, "resultRowCount" to list.sumOf { it.standings.size }, "nominationCount" to list.sumOf { it.nominations.size },
            "winnerCount" to list.count { it.status == "completed" }, "gameCount" to played.count { g -> list.any { it.id == g.tournamentId } },
            "playerCount" to list.flatMap { t -> t.standings.map { it.first } }.distinct().size,
        )
        job.status = "preview_ready"
        obj("job" to jobJson(job))
    }
    post("/v1/club/me/web-session") {
        val club = store.club(body.s("clubId")) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, STAFF_ROLES + JUDGE_ROLES)
        // The same call opens Club OS and the history-import preview; the preview host is used while an import awaits review.
        val host = if (store.importJobs.values.any { it.clubId == club.id && it.status == "preview_ready" }) "clubhub.example" else "gameclub.example"
        obj("webHandoffUrl" to "https://$host/club/?handoff=${newId()}")
    }
    get("/v1/club/invites/preview") {
        val invite = store.invites[q("token")] ?: throw Fail(404, "not_found")
        val club = store.clubs.getValue(invite.clubId)
        obj("invite" to obj("id" to invite.id, "club" to obj("id" to club.id, "name" to club.name, "city" to club.city, "logoUrl" to club.logoUrl)))
    }
    post("/v1/club/invites/mobile-accept") {
        val me = account
        val invite = store.invites[body.s("token")] ?: throw Fail(404, "not_found")
        if (invite.status != "pending") throw Fail(409, "invite_not_pending")
        if (now().isAfter(invite.expiresAt)) throw Fail(410, "invite_expired")
        invite.status = "accepted"
        if (invite.role !in me.rolesIn(invite.clubId)) me.roles += Role(invite.clubId, invite.role)
        obj("webHandoffUrl" to "https://gameclub.example/club/?handoff=${newId()}")
    }
}

private fun Call.importJob(): ImportJob {
    val job = store.importJobs[param(1)]?.takeIf { it.clubId.equals(param(0), true) } ?: throw Fail(404, "club_history_import_not_found")
    if (account.rolesIn(job.clubId).none { it == "owner" || it == "club_admin" }) throw Fail(403, "club_history_import_forbidden")
    return job
}

private fun jobJson(job: ImportJob) = obj(
    "id" to job.id, "clubId" to job.clubId, "status" to job.status, "requestedYears" to job.years, "errorMessage" to null,
    "sourceCursor" to obj("fullTournamentResults" to true, "explicitTournamentIds" to emptyList<String>(), "gameNumbers" to emptyList<Int>()),
    "summary" to job.summary,
)
