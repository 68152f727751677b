/*
 * Chooses the event shown first on the home screen from the upcoming list as of now. It prefers
 * the viewer's own registered card, and marks that card live only when its live game id is listed
 * in liveIds.
 */
package app.velvilin.android.network

import java.time.Instant

/**
 * Picks the home hero from the upcoming events: the first card the
 * signed-in user is registered for (marked live when its live game id is
 * among [liveIds]), otherwise the first upcoming card.
 */
fun pickHomeRoute(
    serverUpcoming: List<AndroidUpcomingEvent>?,
    signedInAppUserId: String?,
    liveIds: Set<String>,
    now: Instant = Instant.now(),
): AndroidHomePrimary {
    val slice = serverUpcoming.orEmpty().upcomingAt(now)
    val myCard = signedInAppUserId?.let { userId ->
        slice.firstOrNull { it.isRegistered(userId) }
    }
    val liveEvent = myCard?.takeIf { card ->
        card.liveGameId.isNotBlank() && card.liveGameId in liveIds
    }
    // registered is true only when myCard was found. So a viewer who is not registered sees the
    // first upcoming card, with both registered and live false.
    return AndroidHomePrimary(
        event = liveEvent ?: myCard ?: slice.firstOrNull(),
        registered = signedInAppUserId != null &&
            myCard != null &&
            myCard.isRegistered(signedInAppUserId),
        live = liveEvent != null,
    )
}
