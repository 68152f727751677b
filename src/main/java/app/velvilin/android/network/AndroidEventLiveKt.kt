/*
 * Turns an event with a non-blank live game id into a live-game model, and returns null otherwise.
 */
package app.velvilin.android.network

fun AndroidUpcomingEvent.asLiveGame(): AndroidLiveGame? = liveGameId.takeIf(String::isNotBlank)?.let {
    AndroidLiveGame(it, title, "live", club, "", "", judgeName, 0, false)
}
