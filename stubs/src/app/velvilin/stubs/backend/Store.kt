/*
 * Stand-in for the app's backend, which is not part of this project: the in-memory state (clubs,
 * players, accounts and sessions, game evenings with registrations, stored game snapshots with
 * their live events, tournaments, lineups, series, closed tables, week-demo grants...) and its
 * loading from the one seed file. Handlers change it under the store's lock.
 */
package app.velvilin.stubs.backend

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Club(
    val id: String, val key: String, val name: String, val city: String, val connected: Boolean,
    val logoBackground: String, val priceCents: Int, val venueName: String, val address: String,
    val booking: Boolean, val connections: List<JsonObject>, val captionTemplate: String,
) {
    val logoUrl get() = "/assets/club-logos/$key.png"
}

class Player(
    val id: String, var nickname: String, var fullName: String, var city: String, var clubId: String?,
    var avatarUrl: String, val elo: Double?, var gomafiaId: String?,
)

class Role(val clubId: String, val role: String)

class Account(val id: String, var email: String?, var password: String?, var nickname: String, var fullName: String, var playerId: String?) {
    val roles = mutableListOf<Role>()
    val methods = linkedSetOf<String>()
    var avatarUrl: String? = null
    var vkKey: String? = null
    val prefs = linkedMapOf(
        "gameReminders" to true, "registrations" to true, "broadcasts" to true, "clubMessages" to true,
        "tournaments" to true, "statistics" to true, "achievements" to true, "rating" to true,
        "informational" to true, "marketing" to false, "critical" to true,
    )
    val follows = linkedMapOf<String, Pair<Boolean, Boolean>>()
    var allowFollowerNotifications = true
    val pushTokens = mutableListOf<JsonObject>()
    val activity = mutableListOf<JsonObject>()
    val externalProfiles = mutableListOf<JsonObject>()
    val openedDeliveries = mutableListOf<String>()
    var appOpenedCount = 0
    /** A VK sign-in with a known e-mail but no password: the account can be recovered only once a password is set. */
    val needsRecovery get() = "vk" in methods && email != null && password == null
}

class Reg(val id: String, val appUserId: String?, val playerId: String?, val nickname: String, val arrivalTime: String?, val source: String)

class Event(val id: String, val clubId: String, var title: String, var scheduledAt: Instant, var status: String) {
    var timezone = "Europe/Moscow"
    var registrationEnabled = true
    var description = ""
    var venueName = ""
    var address = ""
    var venueDirections = ""
    var judgePlayerId: String? = null
    var tableCount = 1
    var priceOverrideCents: Int? = null
    var currency = "RUB"
    var streamUrl = ""
    var posterUrl: String? = null
    var createdBy = ""
    var seriesId: String? = null
    var updatedAt: Instant = now()
    val registrations = mutableListOf<Reg>()
    /** Posts made when the evening was announced: provider -> public URL. */
    val publications = mutableListOf<Pair<String, String>>()
    var cleanupState = "not_requested"
}

class Game(val id: String, var ownerUserId: String, var snapshot: JsonObject) {
    var clubId: String? = null
    var eventId: String? = null
    var isPublicLive = false
    var liveStatus = "live"
    var rolesVisible = false
    var revision = 0
    var updatedAt: Instant = now()
    var deleted = false
    val events = mutableListOf<JsonObject>()
    val clientEventIds = mutableSetOf<String>()
}

class Tournament(
    val id: String, val clubId: String, val title: String, val status: String, val startsOn: String?, val endsOn: String?,
    val externalId: String, val standings: List<Pair<String, Double>>, val nominations: List<Pair<String, String>>,
)

class Lineup(val id: String, val clubId: String, val eventId: String?, val tournamentId: String?, val title: String, val gameNumber: Int, val seats: List<Triple<Int, String, String?>>) {
    var claimedBy: String? = null
    /** The game the claim prepares for this lineup; the judge app saves its snapshot under this id. */
    var gameId: String? = null
}

class Series(val id: String, val clubId: String, val title: String, val weekdays: List<Int>, val startTime: String) {
    var posterKey: String? = null
    var posterUrl: String? = null
    var posterMode = "club"
    var updatedAt: Instant = now()
    var status = "active"
}

class Participant(val playerId: String, val invitationId: String, var status: String, val organizer: Boolean)

class ClosedTable(val id: String, val clubId: String, val title: String, val scheduledAt: String, val notes: String, val organizerPlayerId: String) {
    var clubStatus = "pending"
    var cancelledAt: Instant? = null
    val capacity = 10
    val participants = mutableListOf<Participant>()
}

class Invite(val id: String, val token: String, val clubId: String, val role: String, var status: String, val expiresAt: Instant)
class ImportJob(val id: String, val clubId: String, var status: String, val years: List<Int>) { var summary: JsonObject? = null }
class Handoff(val id: String, val eventId: String, val accountId: String, val nickname: String, val arrivalTime: String?, val expiresAt: Instant) { var registrationId: String? = null }
class DemoGrant(val id: String, val token: String, val clubId: String, val expiresAt: Instant)
class DemoSession(val grant: DemoGrant, val device: String)
class DemoGame(val id: String, val grantId: String, val device: String) {
    var revision = 0
    var completed = false
    var title = ""
    var winningTeam: String? = null
    var snapshot: JsonObject = JsonObject(emptyMap())
    var deleted = false
}

class Store(seed: JsonObject) {
    val clubs = linkedMapOf<String, Club>()
    val players = linkedMapOf<String, Player>()
    val accounts = linkedMapOf<String, Account>()
    val sessions = hashMapOf<String, String>()
    val events = linkedMapOf<String, Event>()
    val games = linkedMapOf<String, Game>()
    val tournaments = linkedMapOf<String, Tournament>()
    val lineups = linkedMapOf<String, Lineup>()
    val series = linkedMapOf<String, Series>()
    val closedTables = linkedMapOf<String, ClosedTable>()
    val closedTableRequests = hashMapOf<String, String>()
    val invites = linkedMapOf<String, Invite>()
    val importJobs = linkedMapOf<String, ImportJob>()
    val handoffs = linkedMapOf<String, Handoff>()
    val demoGrants = linkedMapOf<String, DemoGrant>()
    val demoSessions = hashMapOf<String, DemoSession>()
    val demoGames = linkedMapOf<String, DemoGame>()
    /** Composer requests already handled (requestId -> answer), so a retried create is not doubled. */
    val composerRequests = hashMapOf<String, JsonObject>()
    /** Uploaded media: path -> (content type, bytes). */
    val assets = hashMapOf<String, Pair<String, ByteArray>>()
    val content: JsonObject = seed.o("content") ?: JsonObject(emptyMap())
    var release: JsonObject = seed.o("release") ?: JsonObject(emptyMap())
    @Volatile var closed = false

    fun close() = synchronized(this) { closed = true; (this as Object).notifyAll() }

    fun club(id: String?): Club? = id?.let { clubs[it] ?: clubs.values.firstOrNull { club -> club.id.equals(it, true) } }
    fun player(id: String?): Player? = id?.let { players[it] ?: players.values.firstOrNull { p -> p.id.equals(it, true) } }
    fun accountOfPlayer(playerId: String?): Account? = playerId?.let { id -> accounts.values.firstOrNull { it.playerId == id } }
    fun playerByName(name: String): Player? = players.values.firstOrNull { it.nickname.equals(name.trim(), true) }
    fun newSession(account: Account): String = "stub-${newId()}".also { sessions[it] = account.id }

    init {
        for (c in seed.objs("clubs")) {
            val key = c.s("key")!!
            clubs[uid("club/$key")] = Club(
                uid("club/$key"), key, c.s("name")!!, c.s("city")!!, c.b("connected") ?: true, c.s("logoBackground") ?: "dark",
                c.i("priceCents") ?: 0, c.s("venueName").orEmpty(), c.s("address").orEmpty(), c.b("booking") ?: false,
                c.objs("connections"), c.s("captionTemplate") ?: "{title}\n{date}, {venue}",
            )
        }
        for (p in seed.objs("players")) {
            val key = p.s("key")!!
            players[uid("player/$key")] = Player(
                uid("player/$key"), p.s("nickname")!!, p.s("fullName").orEmpty(), p.s("city").orEmpty(),
                p.s("club")?.let { uid("club/$it") }, "/assets/avatars/$key.png", p.d("elo"), p.s("gomafiaId"),
            )
        }
        for (a in seed.objs("accounts")) {
            val account = Account(uid("account/${a.s("key")}"), a.s("email"), a.s("password"), a.s("nickname").orEmpty(), a.s("fullName").orEmpty(), a.s("player")?.let { uid("player/$it") })
            a.objs("roles").forEach { account.roles += Role(uid("club/${it.s("club")}"), it.s("role")!!) }
            if (account.password != null) account.methods += "email"
            a.strs("follows").forEach { account.follows[uid("player/$it")] = true to false }
            accounts[account.id] = account
        }
        for (s in seed.objs("series")) {
            series[uid("series/${s.s("key")}")] = Series(uid("series/${s.s("key")}"), uid("club/${s.s("club")}"), s.s("title")!!, s.a("weekdays").map { (it as JsonPrimitive).content.toInt() }, s.s("startTime")!!)
        }
        for (e in seed.objs("events")) {
            val club = clubs.getValue(uid("club/${e.s("club")}"))
            val event = Event(uid("event/${e.s("key")}"), club.id, e.s("title") ?: "Вечер игр", seedTime(e.i("day")!!, e.s("time") ?: "19:00"), e.s("status") ?: "scheduled")
            event.venueName = e.s("venueName") ?: club.venueName
            event.address = e.s("address") ?: club.address
            event.description = e.s("description").orEmpty()
            event.tableCount = e.i("tables") ?: 1
            event.registrationEnabled = e.b("registrationEnabled") ?: true
            event.priceOverrideCents = e.i("priceCents")
            event.judgePlayerId = e.s("judge")?.let { uid("player/$it") }
            event.seriesId = e.s("series")?.let { uid("series/$it") }
            event.createdBy = accounts.values.firstOrNull { acc -> acc.roles.any { it.clubId == club.id && it.role == "owner" } }?.id.orEmpty()
            event.posterUrl = e.s("poster")?.let { "/assets/posters/$it.jpg" }
            e.objs("publications").forEach { event.publications += it.s("provider")!! to it.s("url")!! }
            for (r in e.a("registrations")) {
                val playerKey = (r as? JsonPrimitive)?.content
                val player = playerKey?.let { players[uid("player/$it")] }
                val nickname = player?.nickname ?: (r as JsonObject).s("nickname")!!
                event.registrations += Reg(newId(), accountOfPlayer(player?.id)?.id, player?.id, nickname, (r as? JsonObject)?.s("arrivalTime"), "seed")
            }
            events[event.id] = event
        }
        for (t in seed.objs("tournaments")) {
            val id = uid("tournament/${t.s("key")}")
            tournaments[id] = Tournament(
                id, uid("club/${t.s("club")}"), t.s("title")!!, t.s("status") ?: "completed", t.s("startsOn"), t.s("endsOn"),
                t.s("externalId") ?: t.s("key")!!,
                t.a("standings").map { row -> (row as JsonArray).let { uid("player/${(it[0] as JsonPrimitive).content}") to (it[1] as JsonPrimitive).content.toDouble() } },
                t.a("nominations").map { row -> (row as JsonArray).let { uid("player/${(it[0] as JsonPrimitive).content}") to (it[1] as JsonPrimitive).content } },
            )
        }
        for (g in seed.objs("games")) loadSeedGame(g)
        for (l in seed.objs("lineups")) {
            val seats = l.a("seats").mapIndexed { index, seat ->
                val player = (seat as? JsonPrimitive)?.content?.let { players[uid("player/$it")] }
                Triple(index + 1, player?.nickname ?: (seat as JsonObject).s("nickname")!!, player?.id)
            }
            val id = uid("lineup/${l.s("key")}")
            lineups[id] = Lineup(id, uid("club/${l.s("club")}"), l.s("event")?.let { uid("event/$it") }, l.s("tournament")?.let { uid("tournament/$it") }, l.s("title")!!, l.i("game") ?: 1, seats)
        }
        for (t in seed.objs("closedTables")) {
            val table = ClosedTable(uid("table/${t.s("key")}"), uid("club/${t.s("club")}"), t.s("title")!!, iso(seedTime(t.i("day")!!, t.s("time") ?: "19:00")), t.s("notes").orEmpty(), uid("player/${t.s("organizer")}"))
            table.participants += Participant(table.organizerPlayerId, newId(), "going", true)
            t.strs("invited").forEach { table.participants += Participant(uid("player/$it"), uid("invitation/${t.s("key")}/$it"), "invited", false) }
            closedTables[table.id] = table
        }
        for (i in seed.objs("invites")) {
            invites[i.s("token")!!] = Invite(uid("invite/${i.s("token")}"), i.s("token")!!, uid("club/${i.s("club")}"), i.s("role") ?: "organizer", i.s("status") ?: "pending", now().plusSeconds(86400L * (i.i("days") ?: 14)))
        }
        for (h in seed.objs("historyImports")) {
            val id = uid("import/${h.s("key")}")
            importJobs[id] = ImportJob(id, uid("club/${h.s("club")}"), h.s("status") ?: "awaiting_source_auth", h.a("years").map { (it as JsonPrimitive).content.toInt() })
        }
        for (d in seed.objs("weekDemo")) {
            demoGrants[d.s("token")!!] = DemoGrant(uid("demo/${d.s("token")}"), d.s("token")!!, uid("club/${d.s("club")}"), now().plusSeconds(86400L * (d.i("days") ?: 7)))
        }
    }

    /** Expands a compact seed game into a full finished snapshot, as the judge app would have stored it. */
    private fun loadSeedGame(g: JsonObject) {
        val key = g.s("key")!!
        val event = g.s("event")?.let { events[uid("event/$it")] }
        val tournament = g.s("tournament")?.let { tournaments[uid("tournament/$it")] }
        val number = g.i("number") ?: 1
        val startedAt = (event?.scheduledAt ?: seedTime(g.i("day") ?: -1, "19:00")).plusSeconds(3600L * (number - 1))
        val seatPlayers = g.a("seats").mapIndexed { index, seat ->
            val (who, role) = (seat as JsonArray).map { (it as JsonPrimitive).content }
            val player = players[uid("player/$who")]
            val snapshotId = uid("game/$key/seat${index + 1}")
            Triple(snapshotId, player, role) to (player?.nickname ?: who)
        }
        fun sid(who: String?) = who?.let { w -> seatPlayers.firstOrNull { it.first.second?.id == uid("player/$w") || it.second == w }?.first?.first }
        val bonus = g.o("bonus")?.entries?.associate { sid(it.key)!! to (it.value as JsonPrimitive).content.toDouble() } ?: emptyMap()
        val fouls = g.o("fouls")?.entries?.associate { uid("player/${it.key}") to (it.value as JsonPrimitive).content.toInt() } ?: emptyMap()
        val snapshot = buildMap<String, Any?> {
            put("schemaVersion", 2)
            put("id", uid("game/$key"))
            put("createdAtEpochSeconds", startedAt.epochSecond.toDouble())
            put("title", g.s("title") ?: "${event?.title ?: tournament?.title ?: "Игра"} · Игра $number")
            put("players", seatPlayers.mapIndexed { index, (p, name) ->
                mapOf(
                    "id" to p.first, "sourceUserId" to p.second?.id, "name" to name, "role" to p.third, "isAlive" to true,
                    "seatNumber" to index + 1, "fouls" to (fouls[p.second?.id] ?: 0), "technicalFouls" to 0,
                    "smallTechnicalFouls" to 0, "bigTechnicalFouls" to 0,
                )
            })
            put("currentPhase", "Result"); put("phaseDuration", 0.0); put("speechDuration", 60.0)
            for (k in NULL_SNAPSHOT_KEYS) put(k, null)
            put("nominees", emptyList<String>())
            put("bestMovePlayerId", sid(g.s("bestMove")))
            put("bestMoveSeatNumbers", g.a("bestMoveSeats").map { (it as JsonPrimitive).content.toInt() }.ifEmpty { null })
            put("winningTeam", g.s("winner"))
            put("bonusPointsByPlayerId", bonus)
            put("notes", "")
            if (tournament != null) put("tournamentContext", mapOf("tournamentId" to tournament.id, "clubId" to tournament.clubId, "externalTournamentId" to tournament.externalId, "title" to tournament.title))
        }
        val game = Game(uid("game/$key"), uid("account/${g.s("judge")}"), j(snapshot) as JsonObject)
        game.clubId = event?.clubId ?: tournament?.clubId ?: g.s("club")?.let { uid("club/$it") }
        game.eventId = event?.id
        game.updatedAt = startedAt.plusSeconds(3000)
        game.revision = 1
        games[game.id] = game
    }

    companion object {
        val NULL_SNAPSHOT_KEYS = listOf(
            "roleAssignmentSeatNumber", "assignedRoleSeatNumbers", "selectedSpeakerId", "nextDayOpeningSeatNumber",
            "currentDayOpeningSeatNumber", "nomineeBySpeakerId", "votingVotesByPlayerId", "splitSpeechNomineeIds",
            "revoteNomineeIds", "allOutVoteNomineeIds", "allOutVoteCount", "finalSpeechPlayerId", "finalSpeechQueueIds",
            "phaseAfterFinalSpeech", "isFinalSpeechTimerStarted", "finalSpeechNotesByPlayerId", "hasDayElimination",
            "nightKillTargetId", "nightMafiaMissed", "nightDonCheckTargetId", "nightSheriffCheckTargetId",
        )
    }
}

/** The club-wide roles that may manage evenings, and the ones that may judge. */
val STAFF_ROLES = setOf("owner", "club_admin", "organizer")
val JUDGE_ROLES = setOf("owner", "club_admin", "judge")

fun Account.rolesIn(clubId: String): List<String> = roles.filter { it.clubId.equals(clubId, true) }.map { it.role }
fun Account.requireRole(clubId: String?, allowed: Set<String>) {
    if (clubId == null || rolesIn(clubId).none { it in allowed }) throw Fail(403, "forbidden")
}
