/*
 * Builds the JSON body for creating an event from a composer draft, and parses the server's
 * overview and publication-config responses into the composer's configuration. On creation, data
 * flows from the draft through composerRequest. On loading, two objects are read and merged in
 * parseComposerConfiguration: the club overview supplies events, players and pricing, and the
 * config supplies connections and templates. The private helpers normalise optional strings and
 * skip malformed rows instead of failing.
 */
package app.velvilin.android.network

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Free-text fields are trimmed. An absent price, player id, poster key or text is written as JSON
 * null, so those keys are always present. Destinations are sorted, so the same selection always
 * gives the same connectionIds array, whatever order it was picked in.
 */
internal fun composerRequest(draft: ComposerDraft): JSONObject = JSONObject()
    .put("clubId", draft.clubId)
    .put("title", draft.title.trim())
    .put("scheduledAt", draft.scheduledAt.toString())
    .put("venueName", draft.venue.trim())
    .put("address", draft.address.trim())
    .put("description", draft.description.trim())
    .put("tableCount", draft.tables)
    .put("registrationEnabled", draft.registration)
    .put("gamePriceOverrideCents", draft.gamePriceOverrideCents ?: JSONObject.NULL)
    .put("gamePriceCurrency", draft.gamePriceCurrency)
    .put(
        "initialRoster",
        JSONArray().also { roster ->
            draft.initialRoster.forEach { seat ->
                roster.put(JSONObject().put("playerId", seat.playerId ?: JSONObject.NULL).put("nickname", seat.nickname))
            }
        },
    )
    .put("inviteOnCreate", draft.inviteOnCreate)
    .put(
        "publication",
        JSONObject()
            .put("version", 1)
            .put("requestId", draft.requestId)
            // publishAt is only sent for non-recurring events.
            .apply { if (draft.recurrence == null) draft.publicationPublishAt?.let { put("publishAt", it.toString()) } }
            .put("connectionIds", JSONArray(draft.destinations.sorted()))
            .put("posterMode", draft.posterMode).put("posterKey", draft.posterKey ?: JSONObject.NULL)
            .put("text", draft.text ?: JSONObject.NULL),
    )

/**
 * Returns null when the key is missing, holds JSON null, is blank, or is the literal string
 * "null". Otherwise the value is returned untrimmed, so " Ann " stays " Ann ".
 */
private fun JSONObject.parseNullableString(key: String): String? {
    return if (has(key) && !isNull(key)) optString(key).takeUnless { it.isBlank() || it == "null" } else null
}

/**
 * Entries that are not objects, or whose scheduledAt is not an ISO-8601 instant, are dropped, so
 * one bad row does not fail the whole list. A missing array gives an empty list. A missing
 * tableCount defaults to 1 and a missing registrationEnabled defaults to true.
 */
private fun JSONObject.parseExistingEvents(key: String): List<ComposerExistingEvent> {
    val arr = optJSONArray(key)
    return (0 until (arr?.length() ?: 0)).mapNotNull { index ->
        val obj = optJSONArray(key)?.optJSONObject(index) ?: return@mapNotNull null
        val registrations = obj.optJSONArray("registrations")
        val scheduledAt = runCatching { Instant.parse(obj.getString("scheduledAt")) }.getOrNull() ?: return@mapNotNull null
        ComposerExistingEvent(
            scheduledAt = scheduledAt,
            venue = obj.parseNullableString("venueName"),
            address = obj.parseNullableString("address"),
            tables = obj.optInt("tableCount", 1),
            registration = obj.optBoolean("registrationEnabled", true),
            registrations = (0 until (registrations?.length() ?: 0)).mapNotNull { registrationIndex ->
                val registration = registrations?.optJSONObject(registrationIndex) ?: return@mapNotNull null
                // Registrations without a usable nickname are skipped, while avatarUrl may be
                // null.
                val nickname = registration.parseNullableString("nickname") ?: return@mapNotNull null
                ComposerRegistration(
                    nickname = nickname,
                    avatarUrl = registration.parseNullableString("avatarUrl"),
                )
            },
        )
    }
}

internal fun parseComposerConfiguration(
    overview: JSONObject,
    config: JSONObject,
): ComposerConfiguration {
    // Only config version 1 is accepted. Any other or missing version throws IllegalStateException
    // with publication_unavailable, and a missing connections array throws JSONException.
    if (config.optInt("version") != 1) error("publication_unavailable")
    val array = config.getJSONArray("connections")
    // A missing club object is replaced by an empty one, so every club-derived field falls back to
    // null, false or an empty string.
    val clubObject = overview.optJSONObject("club") ?: JSONObject()
    val upcomingEvents = overview.parseExistingEvents("upcomingEvents")
    val pastEvents = overview.parseExistingEvents("pastEvents")
    val players = overview.optJSONArray("players")
    val knownPlayers = (0 until (players?.length() ?: 0)).mapNotNull { index ->
        val player = players?.optJSONObject(index) ?: return@mapNotNull null
        val playerId = player.parseNullableString("id") ?: return@mapNotNull null
        ComposerKnownPlayer(
            id = playerId,
            canonicalName = player.parseNullableString("canonicalName"),
            nickname = player.parseNullableString("nickname"),
            displayName = player.parseNullableString("displayName"),
            avatarUrl = player.parseNullableString("avatarUrl"),
        )
    }
    // The most recently scheduled event across both lists supplies the default venue and address.
    // When both lists are empty, these defaults become empty strings.
    val latestEvent = (upcomingEvents + pastEvents).maxByOrNull { it.scheduledAt }
    return ComposerConfiguration(
        destinations = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // A destination counts as enabled only when both enabled and available are true, and a
            // missing flag reads as false. targetKind defaults to group.
            ComposerDestination(
                id = item.getString("id"),
                label = item.getString("label"),
                provider = item.getString("provider"),
                available = item.optBoolean("enabled") && item.optBoolean("available"),
                targetKind = item.optString("targetKind", "group"),
                city = item.parseNullableString("city"),
            )
        },
        template = config.getString("captionTemplate"),
        posterUrl = config.parseNullableString("posterUrl"),
        venue = latestEvent?.venue.orEmpty(),
        address = latestEvent?.address.orEmpty(),
        dynamicPosterUrl = config.parseNullableString("dynamicPosterUrl"),
        gameEveningPriceCents = if (clubObject.has("gameEveningPriceCents") && !clubObject.isNull("gameEveningPriceCents")) {
            // Reached only when the key exists and is not JSON null. A non-numeric value still
            // reads as 0 through optInt.
            clubObject.optInt("gameEveningPriceCents")
        } else null,
        gameEveningCurrency = clubObject.parseNullableString("gameEveningCurrency"),
        pushInvitesEnabled = clubObject.optBoolean("pushInvitesEnabled"),
        pushAutoInviteOnCreate = clubObject.optBoolean("pushAutoInviteOnCreate"),
        upcomingEvents = upcomingEvents,
        pastEvents = pastEvents,
        players = knownPlayers,
        clubName = clubObject.parseNullableString("name").orEmpty(),
        preferredCity = config.parseNullableString("preferredCity"),
        supportsScheduledPublication = config.optBoolean("supportsScheduledPublication", false),
    )
}
