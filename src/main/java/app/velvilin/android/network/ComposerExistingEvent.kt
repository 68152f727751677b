/*
 * Snapshot of an existing event: time, optional venue and address, table count, registration flag
 * and current registrations.
 */
package app.velvilin.android.network

import java.time.Instant

data class ComposerExistingEvent(
    val scheduledAt: Instant,
    val venue: String?,
    val address: String?,
    val tables: Int,
    val registration: Boolean,
    val registrations: List<ComposerRegistration>,
)
