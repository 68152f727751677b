package app.velvilin.android.game

// Distinguishes tournament and event sources that share an id.
private fun sourceKey(tournament: Boolean, id: String): String =
    (if (tournament) "tournament:" else "event:") + id
