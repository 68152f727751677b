/*
 * Turns Android Uri values into app destinations by handing the raw Uri parts to the shared client
 * link parser and mapping the resulting kind onto AndroidDeepLink. sharedAndroidLink is the single
 * entry point into that parser, and absent Uri parts become empty strings. parseAndroidDeepLink
 * and clubInviteToken each call it separately, so every call parses the Uri again.
 */
@file:JvmName("AndroidDeepLinkKt")

package app.velvilin.android.network

import android.net.Uri

import app.velvilin.client.links.ClientLink
import app.velvilin.client.links.ClientLinkInput
import app.velvilin.client.links.ClientLinkKind
import app.velvilin.client.links.ClientLinkPolicy

// Deep-link parsing delegates to ClientLinkPolicy

fun sharedAndroidLink(uri: Uri): ClientLink = ClientLinkPolicy.parse(
    ClientLinkInput(
        scheme = uri.scheme.orEmpty(),
        host = uri.host.orEmpty(),
        path = uri.encodedPath.orEmpty(),
        query = uri.encodedQuery.orEmpty(),
        fragment = uri.encodedFragment.orEmpty(),
    ),
)

/**
 * A null Uri returns null before any parsing happens.
 */
fun parseAndroidDeepLink(uri: Uri?): AndroidDeepLink? {
    if (uri == null) return null
    val link = sharedAndroidLink(uri)
    return androidDeepLink(link)
}

/**
 * Reads only the link fields that each kind uses. Any kind not listed here falls to the else
 * branch and returns null.
 */
fun androidDeepLink(link: ClientLink): AndroidDeepLink? = when (link.kind) {
    ClientLinkKind.GAME_EVENT -> AndroidDeepLink.GameEvent(id = link.id)
    ClientLinkKind.GAMES -> AndroidDeepLink.Games(city = link.city)
    ClientLinkKind.BROADCAST -> AndroidDeepLink.Broadcast(id = link.id)
    ClientLinkKind.CLUB_INVITE -> AndroidDeepLink.ClubInvite(token = link.token)
    ClientLinkKind.WEEK_DEMO -> AndroidDeepLink.ClubWeekDemo(token = link.token)
    ClientLinkKind.STATS -> AndroidDeepLink.Stats
    ClientLinkKind.PROFILE -> AndroidDeepLink.Profile
    ClientLinkKind.HISTORY_IMPORT -> AndroidDeepLink.HistoryImport(
        clubId = link.clubId,
        jobId = link.jobId,
    )
    ClientLinkKind.PLAYER -> AndroidDeepLink.Player(id = link.id)
    ClientLinkKind.CLOSED_TABLE -> AndroidDeepLink.ClosedTable(id = link.id)
    else -> null
}

/**
 * Checks the kind directly instead of going through androidDeepLink. It returns the token only for
 * club invites and null for any other link.
 */
fun clubInviteToken(uri: Uri): String? {
    val link = sharedAndroidLink(uri)
    return if (link.kind == ClientLinkKind.CLUB_INVITE) link.token else null
}
