/*
 * Checks live events against a filter and turns a finished game's winning team into a result
 * title.
 */
package app.velvilin.android.network

import app.velvilin.client.live.LiveEventPolicy

/** Live-feed categories; the lowercased name is the LiveEventPolicy filter key. */
enum class AndroidLiveFilter(val title: String) {
    All("Все"), Speeches("Речи"), Nominations("Выставления"), Voting("Голосование"), Night("Ночь"), Fouls("Фолы"),
}

fun AndroidLiveFilter.matches(event: AndroidLiveEvent): Boolean {
    return LiveEventPolicy.matches(name, event.eventType.lowercase())
}

fun liveResultTitle(status: String, winningTeam: String): String? {
    // Any other status returns null, and an unknown team still gets the generic finished title.
    if (status != "finished" && status != "result") return null
    return when (winningTeam) {
        "mafia" -> "Победила мафия"
        "civilians" -> "Победили мирные"
        "draw" -> "Ничья"
        else -> "Игра завершена"
    }
}
