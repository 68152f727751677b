/*
 * Immutable input for creating an event from the composer: schedule, venue, destinations, and
 * optional poster, pricing, roster, invite, city, publication time and recurrence settings.
 */
package app.velvilin.android.network

import java.time.Instant
import java.util.UUID

/**
 * Unless passed in, requestId is a fresh random UUID for each new instance, while copy() keeps it,
 * so edited copies of one draft share the same id.
 */
data class ComposerDraft(
    val clubId: String,
    val title: String,
    val scheduledAt: Instant,
    val venue: String,
    val address: String,
    val description: String,
    val tables: Int,
    val registration: Boolean,
    val destinations: Set<String>,
    val posterMode: String = "club",
    val posterKey: String? = null,
    val text: String? = null,
    val requestId: String = UUID.randomUUID().toString(),
    val gamePriceOverrideCents: Int? = null,
    val gamePriceCurrency: String = "RUB",
    val initialRoster: List<ComposerRosterRequest> = emptyList(),
    val inviteOnCreate: Boolean = false,
    val city: String? = null,
    val publicationPublishAt: Instant? = null,
    val recurrence: ComposerRecurrence? = null,
)
