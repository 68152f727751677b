/*
 * Maps a parsed deep link to the app tab it should open, plus any id or filter it carries. Most
 * links land on Games with a single field set, Stats goes to Rating, and a history import fills
 * both club and job ids on Profile.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidDeepLink

fun androidDeepLinkTarget(link: AndroidDeepLink?): AndroidDeepLinkTarget? = when (link) {
    is AndroidDeepLink.GameEvent -> AndroidDeepLinkTarget(tab = AndroidAppTab.Games, eventId = link.id)
    is AndroidDeepLink.Broadcast -> AndroidDeepLinkTarget(tab = AndroidAppTab.Games, liveId = link.id)
    is AndroidDeepLink.Games -> AndroidDeepLinkTarget(tab = AndroidAppTab.Games, city = link.city)
    is AndroidDeepLink.Stats -> AndroidDeepLinkTarget(tab = AndroidAppTab.Rating)
    is AndroidDeepLink.HistoryImport -> AndroidDeepLinkTarget(
        tab = AndroidAppTab.Profile,
        historyClubId = link.clubId,
        historyJobId = link.jobId,
    )
    is AndroidDeepLink.Player -> AndroidDeepLinkTarget(tab = AndroidAppTab.Games, playerId = link.id)
    is AndroidDeepLink.ClosedTable -> AndroidDeepLinkTarget(tab = AndroidAppTab.Games, closedTableId = link.id)
    is AndroidDeepLink.Profile -> AndroidDeepLinkTarget(tab = AndroidAppTab.Profile)
    is AndroidDeepLink.ClubInvite, is AndroidDeepLink.ClubWeekDemo, null -> null
}
