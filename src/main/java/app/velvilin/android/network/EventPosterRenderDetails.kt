/*
 * Immutable poster data for one event; the price is nullable, in cents, beside a currency string.
 */
package app.velvilin.android.network

import java.time.Instant

data class EventPosterRenderDetails(
    val title: String,
    val scheduledAt: Instant,
    val timezone: String,
    val venueName: String,
    val address: String,
    val priceCents: Int?,
    val currency: String,
)
