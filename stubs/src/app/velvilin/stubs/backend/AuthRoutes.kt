/*
 * Stand-in for the app's backend, which is not part of this project: sign-in (e-mail, sign-up,
 * developer, player, VK code exchange), the "me" documents, profile and avatar, account links,
 * notification preferences, follows, push tokens and pings, activity and social links.
 */
package app.velvilin.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

fun Store.signInAnswer(account: Account) = obj(
    "sessionToken" to newSession(account),
    "user" to obj("id" to account.id, "nickname" to account.nickname, "fullName" to account.fullName, "avatarURL" to account.avatarUrl),
)

/** The "me" document of /v1/me and /v1/me/bootstrap. */
fun Store.me(account: Account): JsonObject {
    val player = player(account.playerId)
    val home = club(player?.clubId)
    val progress = achievements(player?.id)
    return obj(
        "user" to obj(
            "id" to account.id, "nickname" to account.nickname, "fullName" to account.fullName, "email" to account.email,
            "avatarURL" to account.avatarUrl, "location" to player?.city,
            "requiresRecoveryCredentials" to account.needsRecovery,
            "achievements" to progress.filter { it.b("isUnlocked") == true }.map { it.s("title") },
        ),
        "player" to player?.let {
            obj(
                "id" to it.id, "city" to it.city, "homeClubId" to home?.id, "homeClubName" to home?.name, "avatarURL" to it.avatarUrl,
                "homeClubLogoURL" to home?.logoUrl, "homeClubLogoBackground" to home?.logoBackground,
            )
        },
        "clubRoles" to account.roles.map { role ->
            val staff = account.rolesIn(role.clubId)
            obj(
                "clubId" to role.clubId, "clubName" to clubName(role.clubId), "role" to role.role, "status" to "active",
                "eventCapabilities" to obj(
                    "canCreateEvents" to staff.any { it in STAFF_ROLES },
                    "canManageOwnEvents" to staff.any { it in STAFF_ROLES },
                    "canManageAllEvents" to staff.any { it == "owner" || it == "club_admin" },
                ),
            )
        },
        "achievementProgress" to progress,
        "requiresProfileSetup" to (player == null || account.nickname.isBlank()),
    )
}

fun Router.authRoutes() {
    post("/v1/auth/sign-in") {
        val email = body.s("email").orEmpty().trim()
        val account = store.accounts.values.firstOrNull { it.email.equals(email, true) && it.password != null && it.password == body.s("password") }
            ?: throw Fail(401, "invalid_credentials")
        store.signInAnswer(account)
    }
    post("/v1/auth/sign-up") {
        val email = body.s("email").orEmpty().trim()
        if (email.isBlank() || body.s("password").isNullOrEmpty()) throw Fail(400, "invalid_request")
        if (store.accounts.values.any { it.email.equals(email, true) }) throw Fail(409, "email_already_registered")
        val account = Account(newId(), email, body.s("password"), body.s("nickname").orEmpty().trim(), body.s("fullName").orEmpty().trim(), null)
        account.methods += "email"
        store.accounts[account.id] = account
        store.signInAnswer(account)
    }
    post("/v1/auth/dev-login") {
        val email = body.s("email") ?: "android-dev@devlogin.example"
        val account = store.accounts.values.firstOrNull { it.email.equals(email, true) }
            ?: Account(newId(), email, null, body.s("nickname").orEmpty(), body.s("fullName").orEmpty(), null).also { store.accounts[it.id] = it }
        store.signInAnswer(account)
    }
    post("/v1/auth/player") {
        val player = store.player(body.s("playerId")?.trim()) ?: throw Fail(404, "player_not_found")
        val account = store.accountOfPlayer(player.id)
            ?: Account(newId(), null, null, player.nickname, player.fullName, player.id).also { store.accounts[it.id] = it }
        store.signInAnswer(account)
    }
    post("/v1/auth/vk") {
        val code = body.s("code").orEmpty()
        if (code.isBlank()) throw Fail(401, "invalid_vk_code")
        // The VK identity is keyed by the device id the VK redirect carried (or the code itself).
        val key = body.s("deviceId")?.takeIf { it.isNotBlank() } ?: code
        val account = store.accounts.values.firstOrNull { it.vkKey == key }
            ?: Account(newId(), null, null, "", "", null).also { it.vkKey = key; it.methods += "vk"; store.accounts[it.id] = it }
        store.signInAnswer(account)
    }
    get("/health") { Reply(200, "text/plain; charset=utf-8", "ok".toByteArray()) }

    get("/v1/me/bootstrap") { store.me(account) }
    get("/v1/me") { store.me(account) }
    get("/v1/me/enrichment") {
        val me = account
        val agg = aggregate(store.played()).firstOrNull { it.playerId == me.playerId }
        obj(
            "generatedAt" to iso(now()), "cacheMaxAgeSeconds" to 300, "playerId" to me.playerId,
            "gameStatistics" to obj("gamesPlayed" to (agg?.games ?: 0), "wins" to (agg?.wins ?: 0), "totalPoints" to (agg?.points ?: 0.0)),
            "achievementProgress" to store.achievements(me.playerId),
        )
    }
    delete("/v1/me") {
        val me = account
        store.accounts.remove(me.id)
        store.sessions.values.removeAll { it == me.id }
        obj("deleted" to true)
    }
    put("/v1/me/recovery-credentials") {
        val me = account
        when {
            me.password != null -> throw Fail(409, "password_already_configured")
            me.email == null -> throw Fail(409, "recovery_email_unavailable")
            !me.needsRecovery -> throw Fail(409, "recovery_not_required")
        }
        me.password = body.s("password")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "invalid_request")
        me.methods += "email"
        obj("configured" to true)
    }
    get("/v1/me/login-methods") { obj("methods" to account.methods.toList()) }
    post("/v1/me/account-links/preview") {
        val me = account
        val other = otherAccount()
        obj("sourceUserId" to other.id, "sourceNickname" to other.nickname, "alreadyLinked" to (other.id == me.id))
    }
    post("/v1/me/account-links/confirm") {
        val me = account
        val other = otherAccount()
        if (other.id != body.s("sourceUserId")) throw Fail(409, "account_link_changed")
        if (other.id != me.id) {
            // The other account's sign-in methods now lead to this account; the other one is merged away.
            me.methods += other.methods
            if (other.vkKey != null) me.vkKey = other.vkKey
            if (me.email == null) { me.email = other.email; me.password = other.password }
            store.accounts.remove(other.id)
            store.sessions.entries.filter { it.value == other.id }.forEach { it.setValue(me.id) }
        }
        obj("linked" to true)
    }
    post("/v1/me/activity") {
        account.activity += obj("platform" to body.s("platform"), "feature" to body.s("feature"), "at" to iso(now()))
        obj()
    }

    post("/v1/me/player") {
        val me = account
        val nickname = body.s("nickname")?.trim().orEmpty()
        if (nickname.isBlank()) throw Fail(400, "nickname_required")
        val homeClub = body.s("homeClubId")?.let { store.club(it) ?: throw Fail(404, "club_not_found") }
        val player = store.player(me.playerId) ?: Player(newId(), nickname, me.fullName, "", null, "", null, null).also {
            store.players[it.id] = it
            me.playerId = it.id
        }
        player.nickname = nickname
        me.nickname = nickname
        body.s("fullName")?.let { player.fullName = it; me.fullName = it }
        body.s("city")?.let { player.city = it.trim() }
        if (homeClub != null) player.clubId = homeClub.id
        store.me(me)
    }
    put("/v1/me/avatar") {
        val me = account
        if (bytes.isEmpty()) throw Fail(400, "image_required")
        val path = "/assets/profile-avatars/${me.id}-${newId().take(8)}.jpg"
        store.assets[path] = (ex.requestHeaders.getFirst("Content-Type") ?: "image/jpeg") to bytes
        me.avatarUrl = path
        store.player(me.playerId)?.avatarUrl = path
        store.me(me)
    }
    delete("/v1/me/avatar") {
        val me = account
        me.avatarUrl = null
        store.player(me.playerId)?.let { it.avatarUrl = "" }
        store.me(me)
    }
    post("/v1/me/external-profiles") {
        val me = account
        val externalId = body.s("externalId")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "external_id_required")
        me.externalProfiles += obj("source" to body.s("source"), "externalId" to externalId)
        if (body.s("source") == "gomafia") store.player(me.playerId)?.gomafiaId = externalId
        obj("linked" to true)
    }
    post("/v1/me/social-links/*") {
        val me = account
        val token = newId().take(12)
        val url = when (param(0)) {
            "telegram" -> "https://t.me/velvilin_club_bot?start=$token"
            "vk", "max" -> "https://app.club.example/social/${param(0)}/link?token=$token"
            else -> throw Fail(404, "not_found")
        }
        me.activity += obj("socialLink" to param(0), "at" to iso(now()))
        obj("url" to url)
    }
    get("/v1/me/notification-preferences") { preferences(account) }
    put("/v1/me/notification-preferences") {
        val me = account
        for ((key, value) in body) {
            if (key !in me.prefs) continue
            me.prefs[key] = (value as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: throw Fail(400, "invalid_preferences")
        }
        preferences(me)
    }

    get("/v1/me/players/*/follow") { follow(account, param(0)) }
    put("/v1/me/players/*/follow") {
        val me = account
        val player = store.player(param(0)) ?: throw Fail(404, "player_not_found")
        if (player.id == me.playerId) throw Fail(409, "cannot_follow_self")
        me.follows[player.id] = (body.b("notifyOpenEvents") ?: true) to (body.b("notifyAchievements") ?: false)
        follow(me, player.id)
    }
    delete("/v1/me/players/*/follow") {
        val me = account
        me.follows.remove(store.player(param(0))?.id ?: throw Fail(404, "player_not_found"))
        follow(me, param(0))
    }
    get("/v1/me/follows") { kotlinx.serialization.json.JsonArray(account.follows.keys.map { follow(account, it) }) }
    get("/v1/me/follows/privacy") { obj("allowFollowerNotifications" to account.allowFollowerNotifications) }
    put("/v1/me/follows/privacy") {
        account.allowFollowerNotifications = body.b("allowFollowerNotifications") ?: throw Fail(400, "invalid_request")
        obj("allowFollowerNotifications" to account.allowFollowerNotifications)
    }

    post("/v1/me/push-tokens") {
        val me = account
        val token = body.s("token") ?: throw Fail(400, "token_required")
        me.pushTokens.removeAll { it.s("installationIdHash") == body.s("installationIdHash") || it.s("token") == token }
        me.pushTokens += body
        obj("registered" to true)
    }
    delete("/v1/me/push-tokens/current") {
        val me = account
        me.pushTokens.removeAll { it.s("installationIdHash") == body.s("installationIdHash") || (body.s("token") != null && it.s("token") == body.s("token")) }
        obj("removed" to true)
    }
    post("/v1/me/push-tokens/current/app-opened") { account.appOpenedCount++; obj() }
    post("/v1/me/notification-deliveries/*/opened") { account.openedDeliveries += param(0); obj() }
    get("/v1/me/push-prompt") {
        val me = account
        val player = store.player(me.playerId)
        // Offered while this account has no device that allowed notifications.
        if (me.pushTokens.any { it.s("authorizationStatus") == "authorized" }) obj("prompt" to null)
        else obj("prompt" to obj(
            "id" to "push-prompt-${me.id}", "nickname" to (player?.nickname ?: me.nickname), "city" to player?.city,
            "clubName" to store.clubName(player?.clubId), "message" to "Включите уведомления, чтобы не пропустить запись на игровой вечер",
        ))
    }
}

private fun Call.otherAccount(): Account =
    body.s("otherSessionToken")?.let { store.sessions[it] }?.let { store.accounts[it] } ?: throw Fail(401, "invalid_session")

private fun preferences(account: Account) = obj("preferences" to JsonObject(mapOf("appUserId" to JsonPrimitive(account.id)) + account.prefs.mapValues { JsonPrimitive(it.value) }))

private fun Call.follow(account: Account, playerId: String): JsonObject {
    val player = store.player(playerId) ?: throw Fail(404, "player_not_found")
    val follow = account.follows[player.id]
    return obj(
        "playerId" to player.id, "following" to (follow != null), "canFollow" to (player.id != account.playerId), "notifyOpenEvents" to (follow?.first ?: false),
        "notifyAchievements" to (follow?.second ?: false), "nickname" to player.nickname, "avatarUrl" to player.avatarUrl,
    )
}
