/*
 * Carries an event's identifiers, title and schedule with a nullable cleanup result and two
 * separately reported, null-by-default error messages.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.PublicationCleanup

data class EventCancellationReceipt(
    val eventId: String,
    val clubId: String,
    val title: String,
    val cleanup: PublicationCleanup?,
    val error: String? = null,
    val scheduledAt: String = "",
    val timezone: String = "Europe/Moscow",
    val persistenceError: String? = null
)
