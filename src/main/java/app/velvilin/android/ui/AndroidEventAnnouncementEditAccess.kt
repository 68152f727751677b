package app.velvilin.android.ui

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.session.AndroidSession

/** Whether a signed-in user with event management roles may be offered the editor for a scheduled or draft event. */
fun canOfferEventAnnouncementEdit(event: AndroidUpcomingEvent, session: AndroidSession?): Boolean =
    session?.userId?.takeIf(String::isNotBlank) != null &&
        event.status in setOf("scheduled", "draft") &&
        eventManagementRoles(event, session?.clubRoles.orEmpty()).isNotEmpty()
