/*
 * Declares suspend operations for editing an announcement: load a snapshot, upload a poster image,
 * and update the event. The result of uploadPoster can be passed to update, and every call takes
 * an AndroidHttpCancellation.
 *
 * Builds the JSON body for saving an edited event announcement, parses the server's event and
 * poster rows into app models, and converts user-entered times and prices. The payload starts from
 * a parsed AndroidEditableEvent and overlays only the draft's title, time, venue, address,
 * description and price. Both parsers throw IllegalStateException through check when key fields
 * such as updatedAt come back empty.
 */
package app.velvilin.android.network

import java.math.RoundingMode
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

interface AndroidEventAnnouncementEditRepository {
    suspend fun load(
        eventId: String,
        clubId: String,
        cancellation: AndroidHttpCancellation,
    ): AndroidEventAnnouncementEditSnapshot

    suspend fun uploadPoster(
        clubId: String,
        image: ByteArray,
        cancellation: AndroidHttpCancellation,
    ): AndroidEventAnnouncementPosterUpload

    /**
     * Takes the original event with the draft, plus expectedUpdatedAt and a separate
     * posterExpectedUpdatedAt for the poster, and returns the saved event.
     */
    suspend fun update(
        eventId: String,
        clubId: String,
        expectedUpdatedAt: String,
        original: AndroidEditableEvent,
        draft: AndroidEventAnnouncementEditDraft,
        poster: AndroidEventAnnouncementPosterUpload?,
        posterExpectedUpdatedAt: String?,
        cancellation: AndroidHttpCancellation,
    ): AndroidEditableEvent
}

const val EVENT_ANNOUNCEMENT_EDIT_CONFLICT = "event_edit_conflict"

internal val EDITABLE_EVENT_STATUSES = setOf("scheduled", "draft")

/**
 * Fields absent from the draft are copied from original, so a save resends them unchanged.
 */
fun buildEventAnnouncementEditPayload(
    expectedUpdatedAt: String,
    original: AndroidEditableEvent,
    draft: AndroidEventAnnouncementEditDraft,
    poster: AndroidEventAnnouncementPosterUpload?,
    posterExpectedUpdatedAt: String?,
): JSONObject = JSONObject().apply {
    put("clubId", original.clubId)
    put("expectedUpdatedAt", expectedUpdatedAt)
    put("title", draft.title.trim())
    put("scheduledAt", draft.scheduledAt)
    put("timezone", original.timezone)
    put("venueName", draft.venueName.trim())
    put("address", draft.address.trim())
    put("venueDirections", original.venueDirections)
    put("description", draft.description.trim())
    // org.json drops a key whose value is null, so JSONObject.NULL keeps the key and sends an
    // explicit null.
    put("assignedJudgePlayerId", original.assignedJudgePlayerId ?: JSONObject.NULL)
    put("tableCount", original.tableCount)
    put("registrationEnabled", original.registrationEnabled)
    // When priceChanged is true, the draft value wins, and a null there is sent as null; otherwise
    // the original price is kept.
    put(
        "gamePriceOverrideCents",
        if (draft.priceChanged) draft.gamePriceOverrideCents ?: JSONObject.NULL
        else original.gamePriceOverrideCents ?: JSONObject.NULL,
    )
    put("gamePriceCurrency", original.gamePriceCurrency)
    put("streamUrl", original.streamUrl)
    // With no poster upload, the announcementPoster object is left out entirely.
    if (poster != null) {
        put(
            "announcementPoster",
            JSONObject().apply {
                put("posterKey", poster.posterKey)
                put("expectedUpdatedAt", posterExpectedUpdatedAt)
            },
        )
    }
}

/**
 * Form-encodes the string as UTF-8 so ids can go into a path or query.
 */
internal fun String.encode(): String = URLEncoder.encode(this, "UTF-8")

internal fun announcementPath(eventId: String, clubId: String) =
    "/v1/club/events/${eventId.encode()}/announcement?clubId=${clubId.encode()}"

/**
 * Android's optString returns the text "null" for a JSON null, so that text becomes an empty
 * posterUrl. Negative counts are clamped to 0.
 */
internal fun parseAnnouncementPosterConfig(row: JSONObject) = AndroidEventAnnouncementPosterConfig(
    posterUrl = row.optString("posterUrl").trim().takeIf { it != "null" }.orEmpty(),
    updatedAt = row.optString("updatedAt").trim(),
    affectedPublicationCount = row.optInt("affectedPublicationCount").coerceAtLeast(0),
    hasPlatformOverrides = row.optBoolean("hasPlatformOverrides"),
    manualPublicationLabels = buildList {
        val labels = row.optJSONArray("manualPublicationLabels")
        // A missing array means zero iterations, and blank labels are dropped.
        repeat(labels?.length() ?: 0) { index ->
            labels?.optString(index)?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }
    },
).also {
    check(it.updatedAt.isNotEmpty()) { "announcement_config_unavailable" }
}

/**
 * Maps missing, blank or JSON-null values to an empty string.
 */
private fun JSONObject.string(name: String): String =
    optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }.orEmpty()

private fun JSONObject.optionalString(name: String): String? =
    string(name).takeIf { it.isNotEmpty() }

private fun JSONObject.nullableLong(name: String): Long? =
    if (has(name) && !isNull(name))
        /**
         * Negative numbers count as absent.
         */
        optLong(name).takeIf { it >= 0 }
    else
        null

/**
 * A blank timezone defaults to Europe/Moscow and a blank currency to RUB. registrationEnabled is
 * true when the key is missing.
 */
internal fun parseEditableEvent(row: JSONObject): AndroidEditableEvent {
    val posterProjection = row.optJSONObject("posterProjection")
    return AndroidEditableEvent(
        id = row.string("id"),
        clubId = row.string("clubId"),
        status = row.string("status"),
        createdByAppUserId = row.string("createdByAppUserId"),
        updatedAt = row.string("updatedAt"),
        title = row.string("title"),
        scheduledAt = row.string("scheduledAt"),
        timezone = row.string("timezone").ifBlank { "Europe/Moscow" },
        venueName = row.string("venueName"),
        address = row.string("address"),
        venueDirections = row.string("venueDirections"),
        assignedJudgePlayerId = row.optionalString("assignedJudgePlayerId"),
        tableCount = row.optInt("tableCount"),
        registrationEnabled = row.optBoolean("registrationEnabled", true),
        description = row.string("description"),
        streamUrl = row.string("streamUrl"),
        gamePriceOverrideCents = row.nullableLong("gamePriceOverrideCents"),
        gamePriceCurrency = row.string("gamePriceCurrency").ifBlank { "RUB" },
        ratingFormatId = row.optionalString("ratingFormatId"),
        competitionId = row.optionalString("competitionId"),
        posterUrl = row.string("posterUrl").ifBlank {
            // The top-level posterUrl wins. The projection's url is used only when that is blank.
            posterProjection?.string("url").orEmpty()
        },
    ).also {
        check(it.id.isNotEmpty() && it.clubId.isNotEmpty() && it.updatedAt.isNotEmpty()) {
            "event_response_incomplete"
        }
    }
}

// Accepts an instant, an offset date-time or a plain local date-time.
fun eventAnnouncementLocalDateTime(value: String, timezone: String): LocalDateTime {
    // Throws on an unknown zone id before any parsing is tried.
    val zone = ZoneId.of(timezone)
    // An instant is tried first, then an offset form, and both are shifted into zone. For example,
    // 16:00Z in a +03:00 zone gives 19:00. A plain local form is parsed as is, and a string
    // matching none of them throws.
    return runCatching { Instant.parse(value).atZone(zone).toLocalDateTime() }
        .recoverCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDateTime() }
        .getOrElse { LocalDateTime.parse(value) }
}

fun parseEventAnnouncementPriceCents(value: String): Long? {
    val normalized = value.trim()
    if (normalized.isEmpty()) return null
    // A comma is accepted as the decimal mark: "12,5" becomes 12.50, which gives 1250. UNNECESSARY
    // makes "12.345" throw ArithmeticException, and text that is not a number throws
    // NumberFormatException.
    val cents = normalized.replace(',', '.')
        .toBigDecimal()
        .setScale(2, RoundingMode.UNNECESSARY)
        .movePointRight(2)
        .longValueExact()
    // A negative amount throws IllegalArgumentException.
    require(cents >= 0)
    return cents
}
