/*
 * Immutable result of composing an event; fields after eventId and publications default to zero,
 * false or null.
 */
package app.velvilin.android.network

import java.time.Instant

data class ComposerReceipt(
    val eventId: String,
    val publications: Int,
    val playerCount: Int = 0,
    val inviteScheduled: Boolean = false,
    val publicationScheduledAt: Instant? = null,
    val seriesId: String? = null,
    val seriesEventCount: Int = 0,
)
