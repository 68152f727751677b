package app.velvilin.android.network

/** Методика расчёта статистики клуба. */
data class AndroidClubStatsMethodology(
    val id: String?,
    val qualificationGames: Int?,
    val includedGames: String?,
    val playerRatingFormula: String?,
    val clubMetric: String?,
    val externalRatingsCombined: Boolean?,
)
