/*
 * Holds one upcoming event for the Android client as an immutable value: its schedule, venue,
 * price, stream links, registration roster and the viewer's own registration. The per-registrant
 * maps at the end share registrant ids as keys, so one id links a registrant's player, arrival
 * mark and rating.
 */
package app.velvilin.android.network

import app.velvilin.client.events.RegistrationMember

/**
 * Only the first seven parameters are required. Every other field has a default (empty string,
 * empty collection, zero, null, or fixed values such as RUB, dark, scheduled and Europe/Moscow),
 * so callers can build an event from partial data. As a data class, it compares by field values,
 * and copy() can change single fields.
 */
data class AndroidUpcomingEvent(
    val id: String,
    val title: String,
    val club: String,
    val city: String,
    val scheduledAt: String,
    val registrationEnabled: Boolean,
    val registrationCount: Int,
    val registeredUserIds: List<String> = emptyList(),
    val viewerAppUserId: String = "",
    val viewerRegistrationId: String = "",
    val viewerRegistrationSource: String = "",
    val viewerCancellationState: String = "",
    val viewerRegistrationNickname: String = "",
    val description: String = "",
    val venueName: String = "",
    val address: String = "",
    val judgeName: String = "",
    val tableCount: Int = 0,
    val priceCents: Int = 0,
    val priceCurrency: String = "RUB",
    val going: List<String> = emptyList(),
    val liveGameId: String = "",
    val streamUrl: String = "",
    val clubLogoUrl: String = "",
    val clubLogoBackground: String = "dark",
    val highlights: AndroidRosterHighlights? = null,
    val tableStrength: AndroidTableStrength? = null,
    val timezone: String = "Europe/Moscow",
    val arrivalTimes: Map<String, String> = emptyMap(),
    val clubId: String = "",
    val status: String = "scheduled",
    val registrationMembers: List<RegistrationMember> = emptyList(),
    val registrationAvatarUrlsById: Map<String, String> = emptyMap(),
    val posterUrl: String = "",
    /** Registrant id → linked player id. */
    val registrationPlayerIdsById: Map<String, String> = emptyMap(),
    /** Per-registrant attendance marks, keyed by registrant id. */
    val registrationArrivalsById: Map<String, AndroidRegistrationArrival> = emptyMap(),
    /** Registrant id → GoMafia rating. */
    val registrationGoMafiaEloById: Map<String, Double> = emptyMap(),
)
