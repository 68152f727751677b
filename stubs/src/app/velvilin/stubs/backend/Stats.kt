/*
 * Stand-in for the app's backend, which is not part of this project: figures derived from the
 * stored games. A game counts once its snapshot has a winning team and it is not deleted. Points per
 * seat: 1 for a win, plus bonus and positive points, minus negative points from the snapshot. The
 * best move is the one the judge's best_move_updated live event named, else the snapshot's.
 * Players are matched by the seat's sourceUserId (a player id), else by nickname.
 */
package app.velvilin.stubs.backend

import java.time.Instant
import java.time.ZoneOffset

const val QUALIFICATION_GAMES = 3

class SeatResult(
    val snapshotId: String, val playerId: String?, val name: String, val seat: Int, val role: String, val winner: String,
    val bonus: Double, val penalty: Double, val fouls: Int, val techFouls: Int, val bestMove: Boolean,
) {
    val team get() = if (role == "mafia" || role == "don") "mafia" else "civilians"
    val isWinner get() = team == winner
    val score get() = (if (isWinner) 1.0 else 0.0) + bonus - penalty
}

class Played(val game: Game, val clubId: String?, val eventId: String?, val tournamentId: String?, val playedAt: Instant, val title: String, val winner: String, val seats: List<SeatResult>) {
    var number = 1
    val year get() = playedAt.atZone(ZoneOffset.UTC).year
    fun seatOf(playerId: String) = seats.firstOrNull { it.playerId == playerId }
}

fun Store.toPlayed(game: Game): Played? {
    val s = game.snapshot
    val winner = s.s("winningTeam")?.lowercase() ?: return null
    val eventContext = s.o("eventContext")
    val tournamentContext = s.o("tournamentContext")
    val eventId = game.eventId ?: eventContext?.s("eventId")
    val clubId = game.clubId ?: eventContext?.s("clubId") ?: tournamentContext?.s("clubId") ?: events[eventId]?.clubId
    val bonus = s.o("bonusPointsByPlayerId")
    val positive = s.o("positivePointsByPlayerId")
    val negative = s.o("negativePointsByPlayerId")
    // The rules engine clears the snapshot's best move at the next phase; the judge's live event keeps it.
    val bestMoveId = game.events.lastOrNull { it.s("eventType") == "best_move_updated" }
        ?.let { e -> e.s("actorSnapshotPlayerId") ?: s.objs("players").firstOrNull { it.i("seatNumber") == e.i("seatNumber") }?.s("id") }
        ?: s.s("bestMovePlayerId")
    val seats = s.objs("players").map { p ->
        val id = p.s("id").orEmpty()
        val player = player(p.s("sourceUserId")) ?: playerByName(p.s("name").orEmpty())
        SeatResult(
            id, player?.id, p.s("name").orEmpty().ifBlank { player?.nickname.orEmpty() }, p.i("seatNumber") ?: 0,
            p.s("role").orEmpty().lowercase(), winner, (bonus?.d(id) ?: 0.0) + (positive?.d(id) ?: 0.0), negative?.d(id) ?: 0.0,
            p.i("fouls") ?: 0, (p.i("technicalFouls") ?: 0) + (p.i("smallTechnicalFouls") ?: 0) + (p.i("bigTechnicalFouls") ?: 0),
            bestMoveId == id,
        )
    }
    val playedAt = s.d("createdAtEpochSeconds")?.let { Instant.ofEpochSecond(it.toLong()) } ?: game.updatedAt
    return Played(game, clubId, eventId, tournamentContext?.s("tournamentId"), playedAt, s.s("title").orEmpty(), winner, seats)
}

/** Finished games, oldest first, numbered within their evening or tournament. */
fun Store.played(): List<Played> {
    val list = games.values.filter { !it.deleted }.mapNotNull { toPlayed(it) }.sortedBy { it.playedAt }
    list.groupBy { it.eventId ?: it.tournamentId ?: it.game.id }.values.forEach { group -> group.forEachIndexed { i, p -> p.number = i + 1 } }
    return list
}

class Agg(val playerId: String) {
    var games = 0; var wins = 0; var points = 0.0; var bonus = 0.0; var penalty = 0.0; var bestMoves = 0
    var last: Instant? = null
    val nights = mutableSetOf<String>()
    val roles = linkedMapOf<String, IntArray>()
    val winRate get() = if (games == 0) 0.0 else wins * 100.0 / games
    val average get() = if (games == 0) 0.0 else points / games
    /** The club rating as the app explains it: total points × wins ÷ games. */
    val rating get() = if (games == 0) 0.0 else points * wins / games
    val qualified get() = games >= QUALIFICATION_GAMES
}

/** Per-player totals over the given games, best first (points, then wins, then games). */
fun aggregate(played: List<Played>): List<Agg> {
    val byPlayer = linkedMapOf<String, Agg>()
    for (game in played) for (seat in game.seats) {
        val agg = byPlayer.getOrPut(seat.playerId ?: continue) { Agg(seat.playerId) }
        agg.games++
        if (seat.isWinner) agg.wins++
        agg.points += seat.score; agg.bonus += seat.bonus; agg.penalty += seat.penalty
        if (seat.bestMove) agg.bestMoves++
        agg.last = game.playedAt
        agg.nights += game.eventId ?: game.playedAt.atZone(MOSCOW).toLocalDate().toString()
        agg.roles.getOrPut(seat.role) { IntArray(2) }.let { it[0]++; if (seat.isWinner) it[1]++ }
    }
    return byPlayer.values.sortedWith(compareByDescending<Agg> { it.points }.thenByDescending { it.wins }.thenByDescending { it.games })
}

fun Store.clubName(id: String?) = club(id)?.name.orEmpty()
fun Store.judgeName(game: Game) = accounts[game.ownerUserId]?.let { player(it.playerId)?.nickname ?: it.nickname }.orEmpty()

/** A game's label as the app shows it, e.g. "Игра 2". */
fun Played.label() = "Игра $number"

/** The progress-game row `G` of the player statistics screens. */
fun Played.progressGame(playerId: String) = seatOf(playerId)!!.let { seat ->
    obj("id" to game.id, "label" to title.ifBlank { label() }, "playedAt" to iso(playedAt), "isWinner" to seat.isWinner, "role" to seat.role, "scorePoints" to seat.score)
}

/** Statistics row of a player as in the club statistics and leaderboards. */
fun Store.playerStatsRow(agg: Agg, rank: Int) = player(agg.playerId)!!.let { p ->
    obj(
        "id" to p.id, "playerId" to p.id, "name" to p.nickname, "avatarUrl" to p.avatarUrl, "gamesPlayed" to agg.games,
        "wins" to agg.wins, "totalPoints" to agg.points, "averagePoints" to agg.average, "winRatePercent" to agg.winRate,
        "ratingPoints" to agg.rating, "bestMoveMarks" to agg.bestMoves, "lastPlayedAt" to agg.last?.let(::iso),
        "isQualified" to agg.qualified, "gamesUntilQualified" to maxOf(0, QUALIFICATION_GAMES - agg.games), "rank" to rank,
    )
}

/** Achievement progress derived from the player's games. */
fun Store.achievements(playerId: String?): List<kotlinx.serialization.json.JsonObject> {
    val mine = played().filter { game -> playerId != null && game.seatOf(playerId) != null }
    fun progress(id: String, title: String, description: String, category: String, target: Int, count: (Played) -> Boolean): kotlinx.serialization.json.JsonObject {
        val hits = mine.filter(count)
        val current = hits.size
        return obj(
            "id" to id, "title" to title, "description" to description, "isUnlocked" to (current >= target), "isHidden" to false,
            "currentValue" to minOf(current, target), "targetValue" to target, "category" to category, "tier" to if (target >= 10) "silver" else "bronze",
            "icon" to category, "progress" to minOf(1.0, current.toDouble() / target), "unlockHint" to description,
            "awardedAt" to hits.getOrNull(target - 1)?.playedAt?.let(::iso),
        )
    }
    return listOf(
        progress("first-game", "Первая игра", "Сыграйте первую игру", "games", 1) { true },
        progress("ten-games", "Десять игр", "Сыграйте десять игр", "games", 10) { true },
        progress("first-win", "Первая победа", "Выиграйте игру", "wins", 1) { it.seatOf(playerId!!)!!.isWinner },
        progress("sheriff-wins", "Честный шериф", "Выиграйте три игры шерифом", "roles", 3) { it.seatOf(playerId!!)!!.let { s -> s.role == "sheriff" && s.isWinner } },
        progress("best-move", "Лучший ход", "Получите отметку лучшего хода", "skill", 1) { it.seatOf(playerId!!)!!.bestMove },
    )
}
