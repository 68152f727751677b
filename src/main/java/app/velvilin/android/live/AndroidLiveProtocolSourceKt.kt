/*
 * Default fetch: each call builds a new VelviLinLiveApi and requests that game's events.
 */
@file:JvmName("AndroidLiveProtocolSourceKt")

package app.velvilin.android.live

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.VelviLinLiveApi

val DefaultLiveEventFetch: (String) -> Result<List<AndroidLiveEvent>> = { gameId ->
    VelviLinLiveApi().fetchEvents(gameId)
}
