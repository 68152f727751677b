package app.velvilin.android.network

/** Строка рейтинга по очкам влияния. */
data class AndroidInfluenceRow(
    val name: String,
    val points: Int,
    val games: Int,
    val nights: Int,
    val position: Int,
)
