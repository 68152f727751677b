/*
 * Stand-in for the app's backend, which is not part of this project: game evenings (public
 * calendar, registration and cancellation, provider-booking hand-offs), the club staff's evening
 * management (overview, announcement settings, posters, create with publication, series, edit,
 * cancel with publication cleanup, roster), player suggestions and closed tables.
 */
package app.velvilin.stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Registration is open for scheduled evenings with registration on, until five hours after the start. */
fun Event.open() = status == "scheduled" && registrationEnabled && now().isBefore(scheduledAt.plus(Duration.ofHours(5)))

fun Event.bump() { updatedAt = maxOf(now(), updatedAt.plusMillis(1)) }

fun Store.strength(playerIds: List<String?>): JsonObject? {
    val elos = playerIds.mapNotNull { player(it)?.elo }.sorted()
    if (elos.isEmpty()) return null
    val median = if (elos.size % 2 == 1) elos[elos.size / 2] else (elos[elos.size / 2 - 1] + elos[elos.size / 2]) / 2
    val tier = when { median >= 1700 -> "высокая"; median >= 1500 -> "средняя"; else -> "начальная" }
    return obj("title" to "Сила стола", "knownPlayers" to elos.size, "totalPlayers" to playerIds.size, "medianElo" to median, "tier" to tier)
}

/** An evening as the public calendar (`/v1/game-events`) shows it to [viewer]. */
fun Store.eventJson(e: Event, viewer: Account?, summaryOnly: Boolean = false): JsonObject {
    val club = clubs.getValue(e.clubId)
    val live = games.values.filter { !it.deleted && it.isPublicLive && it.eventId == e.id }
    val mine = viewer?.let { v -> e.registrations.firstOrNull { it.appUserId == v.id } }
    val stats = aggregate(played()).associateBy { it.playerId }
    val top = e.registrations.mapNotNull { r -> stats[r.playerId]?.let { r to it } }.sortedByDescending { it.second.points }.take(3)
    return obj(
        "id" to e.id, "title" to e.title, "club" to club.name, "clubId" to club.id, "city" to club.city, "scheduledAt" to iso(e.scheduledAt),
        "timezone" to e.timezone, "status" to e.status, "registrationEnabled" to e.registrationEnabled, "registrationCount" to e.registrations.size,
        "description" to e.description, "venueName" to e.venueName, "address" to e.address, "assignedJudgeName" to player(e.judgePlayerId)?.nickname,
        "tableCount" to e.tableCount, "effectivePriceCents" to (e.priceOverrideCents ?: club.priceCents), "effectivePriceCurrency" to e.currency,
        "liveGameId" to live.firstOrNull { it.liveStatus != "finished" }?.id, "streamUrl" to e.streamUrl, "clubLogoUrl" to club.logoUrl,
        "clubLogoBackground" to club.logoBackground, "posterUrl" to e.posterUrl,
        "viewerAppUserId" to viewer?.id, "viewerRegistrationId" to mine?.id, "viewerRegistrationSource" to mine?.source,
        "viewerRegistrationNickname" to mine?.nickname, "viewerCancellationState" to mine?.let { if (e.open()) "ready" else "closed" },
        "registrations" to if (summaryOnly) null else e.registrations.map { r ->
            obj(
                "id" to r.id, "appUserId" to r.appUserId, "playerId" to r.playerId, "nickname" to r.nickname, "avatarUrl" to player(r.playerId)?.avatarUrl,
                "arrivalTime" to r.arrivalTime, "arrivalIntent" to if (r.arrivalTime != null) "late" else "on_time", "goMafiaElo" to player(r.playerId)?.elo,
            )
        },
        "rosterHighlights" to if (summaryOnly || top.isEmpty()) null else obj(
            "headline" to "Записались ${e.registrations.size} игроков",
            "items" to top.map { (r, a) -> obj("title" to r.nickname, "text" to "${a.games} игр, ${a.wins} побед, ${fmt(a.points)} очк.") },
        ),
        "tableStrength" to strength(e.registrations.map { it.playerId }),
        "liveGames" to live.map { g -> obj("liveStatus" to g.liveStatus, "tableStrength" to strength(g.snapshot.objs("players").map { it.s("sourceUserId") })) },
    )
}

/** An evening as the club staff's endpoints show it. */
fun Store.clubEventJson(e: Event) = obj(
    "id" to e.id, "clubId" to e.clubId, "status" to e.status, "createdByAppUserId" to e.createdBy, "updatedAt" to isoMillis(e.updatedAt),
    "title" to e.title, "scheduledAt" to iso(e.scheduledAt), "timezone" to e.timezone, "venueName" to e.venueName, "address" to e.address,
    "venueDirections" to e.venueDirections, "assignedJudgePlayerId" to e.judgePlayerId, "tableCount" to e.tableCount,
    "registrationEnabled" to e.registrationEnabled, "description" to e.description, "streamUrl" to e.streamUrl,
    "gamePriceOverrideCents" to e.priceOverrideCents, "gamePriceCurrency" to e.currency, "ratingFormatId" to null, "competitionId" to null,
    "posterUrl" to e.posterUrl,
)

fun cleanupJson(e: Event) = obj(
    "state" to e.cleanupState,
    "channels" to e.publications.map { it.first }.distinct().map { obj("provider" to it, "complete" to true, "warning" to "") },
    "objects" to e.publications.map { (provider, url) -> obj("provider" to provider, "state" to "deleted", "owned" to true, "errorCode" to "", "url" to url) },
)

private fun Call.event(id: String): Event = store.events[id] ?: throw Fail(404, "event_not_found")

/** The evening of a club-staff path; its club must be the requested one and the caller staff there. */
private fun Call.staffEvent(id: String): Event {
    val e = event(id)
    if (!e.clubId.equals(q("clubId") ?: body.s("clubId") ?: e.clubId, true)) throw Fail(404, "event_not_found")
    val roles = account.rolesIn(e.clubId)
    if (roles.none { it in STAFF_ROLES } || (roles.none { it == "owner" || it == "club_admin" } && e.createdBy != account.id)) throw Fail(403, "forbidden")
    return e
}

private fun Store.posterPath(key: String?) = key?.takeIf { it.isNotBlank() }?.let { "/assets/posters/$it.jpg" }

/** Creates one evening from a composer body (E36 fields). */
private fun Call.createEvent(b: JsonObject, me: Account, at: Instant, seriesId: String?): Event {
    val club = store.club(b.s("clubId")) ?: throw Fail(404, "club_not_found")
    me.requireRole(club.id, STAFF_ROLES)
    val e = Event(newId(), club.id, b.s("title").orEmpty().ifBlank { "Вечер игр" }, at, "scheduled")
    e.venueName = b.s("venueName") ?: club.venueName
    e.address = b.s("address") ?: club.address
    e.description = b.s("description").orEmpty()
    e.tableCount = b.i("tableCount") ?: 1
    e.registrationEnabled = b.b("registrationEnabled") ?: true
    e.priceOverrideCents = b.i("gamePriceOverrideCents")
    e.currency = b.s("gamePriceCurrency") ?: "RUB"
    e.createdBy = me.id
    e.seriesId = seriesId
    val publication = b.o("publication")
    e.posterUrl = store.posterPath(publication?.s("posterKey"))
    for (row in b.objs("initialRoster")) {
        val player = store.player(row.s("playerId"))
        e.registrations += Reg(newId(), store.accountOfPlayer(player?.id)?.id, player?.id, row.s("nickname") ?: player?.nickname.orEmpty(), null, "club")
    }
    for (id in publication?.strs("connectionIds").orEmpty()) {
        val connection = club.connections.firstOrNull { it.s("id") == id } ?: continue
        e.publications += connection.s("provider")!! to "${connection.s("postBase")}${(1000..9999).random()}"
    }
    store.events[e.id] = e
    return e
}

private fun receipt(first: Event, all: List<Event>, b: JsonObject, seriesId: String?) = obj(
    "event" to obj("id" to first.id),
    "publicationEffect" to obj("version" to 1, "requested" to (b.o("publication")?.strs("connectionIds")?.size ?: 0)),
    "registrations" to first.registrations.map { obj("id" to it.id, "nickname" to it.nickname) },
    "inviteEffect" to obj("scheduled" to (b.b("inviteOnCreate") ?: false)),
    "seriesId" to seriesId, "eventIds" to if (seriesId == null) null else all.map { it.id },
)

fun Router.eventRoutes() {
    get("/v1/game-events") {
        val viewer = accountOrNull
        val limit = qi("limit", 20)
        val list = when {
            q("gameId") != null -> listOfNotNull(store.events[q("gameId")]).filter { it.status != "draft" }
            q("clubId") != null -> store.events.values.filter { it.clubId.equals(q("clubId"), true) && it.status != "draft" }
                .filter { q("includePast") == "true" || it.scheduledAt.plus(Duration.ofHours(5)).isAfter(now()) }
                .sortedByDescending { it.scheduledAt }
            else -> store.events.values.filter { it.status != "draft" && it.scheduledAt.plus(Duration.ofHours(5)).isAfter(now()) }.sortedBy { it.scheduledAt }
        }
        obj("events" to list.take(limit).map { store.eventJson(it, viewer, q("summaryOnly") == "true") })
    }
    post("/v1/game-events/*/registration") {
        val e = event(param(0))
        val me = accountOrNull
        val nickname = body.s("nickname")?.trim().orEmpty().ifBlank { me?.nickname.orEmpty() }
        if (!e.open()) throw Fail(409, "registration_closed")
        if (nickname.isBlank()) throw Fail(400, "nickname_required")
        if (e.registrations.any { (me != null && it.appUserId == me.id) || it.nickname.equals(nickname, true) }) throw Fail(409, "already_registered")
        val club = store.clubs.getValue(e.clubId)
        if (club.booking && me != null) {
            // The club books seats on its provider's site: the app opens it, then polls the hand-off.
            val handoff = Handoff(newId(), e.id, me.id, nickname, body.s("arrivalTime"), now().plus(Duration.ofMinutes(30)))
            store.handoffs[handoff.id] = handoff
            return@post obj("bookingHandoff" to obj("id" to handoff.id, "bookingUrl" to "https://booking.club.example/${club.key}/book?handoff=${handoff.id}", "expiresAt" to iso(handoff.expiresAt)))
        }
        val reg = Reg(newId(), me?.id, store.player(me?.playerId)?.id, nickname, body.s("arrivalTime"), body.s("registrationSource") ?: "app")
        e.registrations += reg
        obj("registration" to obj("id" to reg.id))
    }
    get("/v1/game-events/*/registration/handoff/*") {
        val handoff = store.handoffs[param(1)]?.takeIf { it.eventId == param(0) && it.accountId == account.id } ?: throw Fail(404, "not_found")
        val e = event(handoff.eventId)
        // The provider's site is outside this stand-in: a hand-off counts as booked when first checked in time.
        if (handoff.registrationId == null && now().isBefore(handoff.expiresAt)) {
            val reg = e.registrations.firstOrNull { it.appUserId == handoff.accountId }
                ?: Reg(newId(), handoff.accountId, store.accounts[handoff.accountId]?.playerId, handoff.nickname, handoff.arrivalTime, "provider").also { e.registrations += it }
            handoff.registrationId = reg.id
        }
        val status = if (handoff.registrationId != null) "confirmed" else "expired"
        obj("status" to status, "registration" to handoff.registrationId?.let { obj("id" to it) })
    }
    post("/v1/game-events/*/registration/cancel") {
        val e = event(param(0))
        val userId = accountOrNull?.id ?: body.s("appUserId")
        val nickname = body.s("nickname")?.trim().orEmpty()
        val reg = e.registrations.firstOrNull { userId != null && it.appUserId == userId }
            ?: e.registrations.firstOrNull { it.appUserId == null && it.nickname.equals(nickname, true) }
            ?: throw Fail(404, "registration_not_found")
        if (!e.open()) throw Fail(409, "registration_closed")
        e.registrations.remove(reg)
        obj("registration" to obj("id" to reg.id))
    }
    post("/v1/game-events/*/participation/cancel") {
        val e = event(param(0))
        val reg = e.registrations.firstOrNull { it.appUserId == account.id } ?: throw Fail(404, "registration_not_found")
        if (!e.open()) throw Fail(409, "registration_closed")
        e.registrations.remove(reg)
        obj("cancelled" to true)
    }

    get("/v1/club/overview") {
        val club = store.club(q("clubId")) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, STAFF_ROLES + JUDGE_ROLES)
        val clubEvents = store.events.values.filter { it.clubId == club.id && it.status != "cancelled" }.sortedBy { it.scheduledAt }
        fun ev(e: Event) = obj(
            "scheduledAt" to iso(e.scheduledAt), "venueName" to e.venueName, "address" to e.address, "tableCount" to e.tableCount,
            "registrationEnabled" to e.registrationEnabled,
            "registrations" to e.registrations.map { obj("nickname" to it.nickname, "avatarUrl" to store.player(it.playerId)?.avatarUrl) },
        )
        val playerIds = store.players.values.filter { it.clubId == club.id }.map { it.id } +
            clubEvents.flatMap { e -> e.registrations.mapNotNull { it.playerId } } +
            store.played().filter { it.clubId == club.id }.flatMap { g -> g.seats.mapNotNull { it.playerId } }
        obj(
            "club" to obj(
                "id" to club.id, "name" to club.name, "gameEveningPriceCents" to club.priceCents, "gameEveningCurrency" to "RUB",
                "pushInvitesEnabled" to true, "pushAutoInviteOnCreate" to false,
            ),
            "upcomingEvents" to clubEvents.filter { it.scheduledAt.isAfter(now()) }.map(::ev),
            "pastEvents" to clubEvents.filter { !it.scheduledAt.isAfter(now()) }.reversed().map(::ev),
            "players" to playerIds.distinct().mapNotNull { store.player(it) }.map { obj("id" to it.id, "nickname" to it.nickname, "avatarUrl" to it.avatarUrl, "isArchived" to false) },
        )
    }
    get("/v1/club/event-announcement") {
        val club = store.club(q("clubId")) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, STAFF_ROLES)
        obj(
            "version" to 1,
            "connections" to club.connections.map {
                obj("id" to it.s("id"), "label" to it.s("label"), "provider" to it.s("provider"), "enabled" to true, "available" to true,
                    "targetKind" to (it.s("targetKind") ?: "group"), "city" to club.city)
            },
            "captionTemplate" to club.captionTemplate, "posterUrl" to "/assets/posters/club-${club.key}.jpg",
            "dynamicPosterUrl" to "/assets/posters/dynamic-${club.key}.jpg", "preferredCity" to club.city, "supportsScheduledPublication" to true,
        )
    }
    put("/v1/club/event-announcement/poster/*") {
        val club = store.club(param(0)) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, STAFF_ROLES)
        if (bytes.isEmpty()) throw Fail(400, "image_required")
        val key = newId()
        store.assets["/assets/posters/$key.jpg"] = "image/jpeg" to bytes
        obj("posterKey" to key, "posterUrl" to "/assets/posters/$key.jpg")
    }
    post("/v1/club/event-announcement/render/*") {
        val club = store.club(param(0)) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, STAFF_ROLES)
        obj("jpegBase64" to Base64.getEncoder().encodeToString(pictureBytes("${club.key}|${body.s("title")}|${body.s("scheduledAt")}", "jpg", 320)))
    }
    post("/v1/club/events/with-publication") {
        val me = account
        val requestId = body.o("publication")?.s("requestId")
        store.composerRequests[requestId ?: ""]?.let { return@post it }
        val e = createEvent(body, me, parseInstant(body.s("scheduledAt")) ?: throw Fail(400, "invalid_scheduled_at"), null)
        receipt(e, listOf(e), body, null).also { if (requestId != null) store.composerRequests[requestId] = it }
    }
    post("/v1/club/event-series") {
        val me = account
        val b = body.o("event") ?: throw Fail(400, "invalid_request")
        val r = body.o("recurrence") ?: throw Fail(400, "invalid_request")
        store.composerRequests[r.s("requestId") ?: ""]?.let { return@post it }
        val club = store.club(b.s("clubId")) ?: throw Fail(404, "club_not_found")
        me.requireRole(club.id, STAFF_ROLES)
        val weekdays = r.a("weekdays").map { (it as JsonPrimitive).content.toInt() }
        val time = LocalTime.parse(r.s("startTime")!!)
        val s = Series(newId(), club.id, b.s("title").orEmpty().ifBlank { "Вечер игр" }, weekdays, time.toString())
        s.posterKey = b.o("publication")?.s("posterKey")
        s.posterUrl = store.posterPath(s.posterKey)
        s.posterMode = b.o("publication")?.s("posterMode") ?: "club"
        store.series[s.id] = s
        // Evenings for the next four weeks from startsOn on the chosen weekdays (1 = Monday).
        val start = LocalDate.parse(r.s("startsOn")!!)
        val created = (0L until 28L).map { start.plusDays(it) }.filter { it.dayOfWeek.value in weekdays }
            .map { day -> createEvent(b, me, day.atTime(time).atZone(MOSCOW).toInstant(), s.id) }
            .ifEmpty { throw Fail(400, "no_evenings") }
        receipt(created.first(), created, b, s.id).also { answer -> r.s("requestId")?.let { store.composerRequests[it] = answer } }
    }
    get("/v1/club/event-series") {
        val club = store.club(q("clubId")) ?: throw Fail(404, "club_not_found")
        account.requireRole(club.id, STAFF_ROLES)
        obj("series" to store.series.values.filter { it.clubId == club.id }.map {
            obj("status" to it.status, "id" to it.id, "title" to it.title, "weekdays" to it.weekdays, "startTime" to it.startTime,
                "posterKey" to it.posterKey, "posterUrl" to it.posterUrl, "updatedAt" to isoMillis(it.updatedAt), "posterMode" to it.posterMode)
        })
    }
    post("/v1/club/event-series/*/stop") {
        val s = store.series[param(0)] ?: throw Fail(404, "not_found")
        account.requireRole(s.clubId, STAFF_ROLES)
        s.status = "stopped"
        s.updatedAt = now()
        val cancelled = store.events.values.filter { it.seriesId == s.id && it.status == "scheduled" && it.scheduledAt.isAfter(now()) }
        cancelled.forEach { it.status = "cancelled"; it.bump() }
        obj("cancelledCount" to cancelled.size)
    }
    put("/v1/club/event-series/*/poster") {
        val s = store.series[param(0)] ?: throw Fail(404, "not_found")
        account.requireRole(s.clubId, STAFF_ROLES)
        if (body.s("expectedUpdatedAt") != isoMillis(s.updatedAt)) throw Fail(409, "series_changed")
        val oldUrl = s.posterUrl
        s.posterKey = body.s("posterKey")
        s.posterUrl = store.posterPath(s.posterKey)
        s.updatedAt = maxOf(now(), s.updatedAt.plusMillis(1))
        val future = store.events.values.filter { it.seriesId == s.id && it.status == "scheduled" && it.scheduledAt.isAfter(now()) }
        val (updated, kept) = future.partition { it.posterUrl == oldUrl }
        updated.forEach { it.posterUrl = s.posterUrl; it.bump() }
        obj("updatedAt" to isoMillis(s.updatedAt), "updatedEvenings" to updated.size, "preservedExceptions" to kept.size,
            "updatedPublishedPosts" to updated.sumOf { it.publications.size })
    }
    get("/v1/club/events/*") { obj("event" to store.clubEventJson(staffEvent(param(0)))) }
    get("/v1/club/events/*/announcement") {
        val e = staffEvent(param(0))
        obj("updatedAt" to isoMillis(e.updatedAt), "posterUrl" to e.posterUrl, "affectedPublicationCount" to e.publications.size,
            "hasPlatformOverrides" to false, "manualPublicationLabels" to emptyList<String>())
    }
    patch("/v1/club/events/*") {
        val e = staffEvent(param(0))
        if (body.s("expectedUpdatedAt") != isoMillis(e.updatedAt) || e.status !in setOf("scheduled", "draft")) throw Fail(409, "event_edit_conflict")
        body.s("title")?.let { e.title = it }
        body.s("scheduledAt")?.let { e.scheduledAt = parseInstant(it) ?: throw Fail(400, "invalid_scheduled_at") }
        body.s("timezone")?.let { e.timezone = it }
        body.s("venueName")?.let { e.venueName = it }
        body.s("address")?.let { e.address = it }
        body.s("venueDirections")?.let { e.venueDirections = it }
        body.s("description")?.let { e.description = it }
        if ("assignedJudgePlayerId" in body) e.judgePlayerId = body.s("assignedJudgePlayerId")
        body.i("tableCount")?.let { e.tableCount = it }
        body.b("registrationEnabled")?.let { e.registrationEnabled = it }
        if ("gamePriceOverrideCents" in body) e.priceOverrideCents = body.i("gamePriceOverrideCents")
        body.s("gamePriceCurrency")?.let { e.currency = it }
        body.s("streamUrl")?.let { e.streamUrl = it }
        body.o("announcementPoster")?.let { poster -> e.posterUrl = store.posterPath(poster.s("posterKey")) }
        e.bump()
        obj("event" to store.clubEventJson(e))
    }
    delete("/v1/club/events/*") {
        val e = staffEvent(param(0))
        e.status = "cancelled"
        e.cleanupState = if (e.publications.isEmpty()) "not_requested" else "deleted"
        e.bump()
        obj("event" to obj("id" to e.id, "status" to e.status, "clubId" to e.clubId, "createdByAppUserId" to e.createdBy), "publicationCleanup" to cleanupJson(e))
    }
    get("/v1/club/events/*/publication-cleanup") { obj("publicationCleanup" to cleanupJson(staffEvent(param(0)))) }
    post("/v1/club/events/*/publication-cleanup/retry") { obj("publicationCleanup" to cleanupJson(staffEvent(param(0)))) }
    post("/v1/club/events/*/roster") {
        val e = staffEvent(param(0))
        val player = body.s("playerId")?.let { store.player(it) ?: throw Fail(404, "player_not_found") }
        val nickname = body.s("nickname")?.trim().orEmpty().ifBlank { player?.nickname.orEmpty() }
        if (player != null && e.registrations.any { it.playerId == player.id }) throw Fail(409, "player_already_in_roster")
        if (e.registrations.any { it.nickname.equals(nickname, true) }) throw Fail(409, "nickname_already_in_roster")
        val reg = Reg(newId(), store.accountOfPlayer(player?.id)?.id, player?.id, nickname, null, "club")
        e.registrations += reg
        obj("registration" to obj("id" to reg.id, "nickname" to reg.nickname))
    }
    delete("/v1/club/events/*/roster/*") {
        val e = staffEvent(param(0))
        if (!e.registrations.removeIf { it.id == param(1) }) throw Fail(404, "registration_not_found")
        obj("removed" to true)
    }
    get("/v1/player-suggestions") {
        val query = q("query")?.trim().orEmpty()
        val clubName = q("club")
        val found = store.players.values.filter { query.isEmpty() || it.nickname.contains(query, true) || it.fullName.contains(query, true) }
            .sortedWith(compareBy<Player> { store.clubName(it.clubId) != clubName }.thenBy { !it.nickname.startsWith(query, true) }.thenBy { it.nickname })
        obj("suggestions" to found.take(qi("limit", 8)).map {
            obj("id" to it.id, "nickname" to it.nickname, "clubName" to store.clubName(it.clubId), "avatarUrl" to it.avatarUrl,
                "fullName" to it.fullName, "elo" to it.elo, "eloSource" to it.elo?.let { "gomafia" })
        })
    }

    get("/v1/me/closed-tables") {
        val me = account
        val staffClubs = me.roles.filter { it.role in STAFF_ROLES }.map { it.clubId }
        obj("tables" to store.closedTables.values.filter { t -> t.participants.any { it.playerId == me.playerId } || t.clubId in staffClubs }.map { tableJson(it, me) })
    }
    post("/v1/me/closed-tables") {
        val me = account
        val organizer = store.player(me.playerId) ?: throw Fail(409, "player_profile_required")
        body.s("clientRequestId")?.let { store.closedTableRequests[it] }?.let { return@post obj("table" to tableJson(store.closedTables.getValue(it), me)) }
        val club = store.club(body.s("clubId")) ?: throw Fail(404, "club_not_found")
        val invitee = store.player(body.s("inviteePlayerId")) ?: throw Fail(404, "player_not_found")
        val table = ClosedTable(newId(), club.id, body.s("title").orEmpty().ifBlank { "Закрытый стол" }, body.s("scheduledAt") ?: throw Fail(400, "invalid_request"), body.s("notes").orEmpty(), organizer.id)
        table.participants += Participant(organizer.id, newId(), "going", true)
        if (invitee.id != organizer.id) table.participants += Participant(invitee.id, newId(), "invited", false)
        store.closedTables[table.id] = table
        body.s("clientRequestId")?.let { store.closedTableRequests[it] = table.id }
        obj("table" to tableJson(table, me))
    }
    get("/v1/me/closed-tables/*") { obj("table" to tableJson(visibleTable(param(0)), account)) }
    post("/v1/me/closed-tables/*/invitations") {
        val table = organizerTable(param(0))
        val player = store.player(body.s("playerId")) ?: throw Fail(404, "player_not_found")
        if (store.accountOfPlayer(player.id) == null) throw Fail(409, "recipient_unavailable")
        if (table.participants.none { it.playerId == player.id }) table.participants += Participant(player.id, newId(), "invited", false)
        obj("table" to tableJson(table, account))
    }
    post("/v1/me/closed-tables/*/cancel") {
        val table = organizerTable(param(0))
        if (table.cancelledAt == null) table.cancelledAt = now()
        obj("table" to tableJson(table, account))
    }
    post("/v1/me/closed-table-invitations/*/respond") {
        val me = account
        val table = store.closedTables.values.firstOrNull { t -> t.participants.any { it.invitationId == param(0) } } ?: throw Fail(404, "not_found")
        val invitation = table.participants.first { it.invitationId == param(0) }
        if (invitation.playerId != me.playerId) throw Fail(403, "forbidden")
        if (table.cancelledAt != null) throw Fail(409, "table_cancelled")
        val response = body.s("response")?.takeIf { it == "going" || it == "not_going" } ?: throw Fail(400, "invalid_response_value")
        if (response == "going" && invitation.status != "going" && table.participants.count { it.status == "going" } >= table.capacity) throw Fail(409, "table_full")
        invitation.status = response
        obj("table" to tableJson(table, me), "invitation" to obj("id" to invitation.invitationId, "tableId" to table.id))
    }
    patch("/v1/club/closed-tables/*/status") {
        val table = store.closedTables[param(0)] ?: throw Fail(404, "not_found")
        account.requireRole(table.clubId, STAFF_ROLES)
        table.clubStatus = body.s("status")?.takeIf { it == "accepted" || it == "rejected" } ?: throw Fail(400, "invalid_status")
        obj("table" to tableJson(table, account))
    }
    post("/v1/table-requests") {
        val me = account
        val organizer = store.player(me.playerId) ?: throw Fail(409, "player_profile_required")
        val club = store.club(body.s("clubId")) ?: throw Fail(404, "club_not_found")
        val table = ClosedTable(newId(), club.id, body.s("title").orEmpty().ifBlank { "Закрытый стол" }, body.s("scheduledAt") ?: throw Fail(400, "invalid_request"), body.s("notes").orEmpty(), organizer.id)
        table.participants += Participant(organizer.id, newId(), "going", true)
        for (row in body.objs("players")) {
            val player = store.player(row.s("playerId")) ?: store.playerByName(row.s("nickname").orEmpty()) ?: continue
            if (table.participants.none { it.playerId == player.id }) table.participants += Participant(player.id, newId(), "invited", false)
        }
        store.closedTables[table.id] = table
        obj("request" to obj("id" to table.id))
    }
    get("/v1/me/players/*/actions") {
        val me = account
        val player = store.player(param(0)) ?: throw Fail(404, "player_not_found")
        val isSelf = player.id == me.playerId
        val reason = when {
            isSelf -> "self"
            me.playerId == null -> "player_profile_required"
            store.accountOfPlayer(player.id) == null -> "recipient_unavailable"
            else -> null
        }
        obj("playerId" to player.id, "canInvite" to (reason == null), "isSelf" to isSelf, "invitationUnavailableReason" to reason)
    }
}

private fun Call.visibleTable(id: String): ClosedTable {
    val table = store.closedTables[id] ?: throw Fail(404, "not_found")
    if (table.participants.none { it.playerId == account.playerId } && account.rolesIn(table.clubId).none { it in STAFF_ROLES }) throw Fail(404, "not_found")
    return table
}

private fun Call.organizerTable(id: String): ClosedTable = visibleTable(id).also {
    if (it.organizerPlayerId != account.playerId) throw Fail(403, "forbidden")
}

private fun Call.tableJson(t: ClosedTable, viewer: Account): JsonObject {
    val club = store.clubs.getValue(t.clubId)
    val mine = t.participants.firstOrNull { it.playerId == viewer.playerId }
    return obj(
        "id" to t.id, "clubId" to t.clubId, "clubName" to club.name, "city" to club.city, "title" to t.title, "scheduledAt" to t.scheduledAt,
        "notes" to t.notes, "clubStatus" to t.clubStatus, "capacity" to t.capacity, "confirmedCount" to t.participants.count { it.status == "going" },
        "cancelledAt" to t.cancelledAt?.let(::iso),
        "organizer" to obj("playerId" to t.organizerPlayerId, "displayName" to store.player(t.organizerPlayerId)?.nickname.orEmpty()),
        "participants" to t.participants.map {
            obj("playerId" to it.playerId, "displayName" to store.player(it.playerId)?.nickname.orEmpty(), "isOrganizer" to it.organizer, "responseStatus" to it.status)
        },
        "viewerRelation" to when { mine?.organizer == true -> "organizer"; mine != null -> "invitee"; else -> "club_staff" },
        "viewerInvitationId" to mine?.takeIf { !it.organizer }?.invitationId, "viewerResponseStatus" to mine?.status,
    )
}
