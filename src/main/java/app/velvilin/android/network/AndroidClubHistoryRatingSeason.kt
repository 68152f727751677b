package app.velvilin.android.network

/** Итоги одного сезона рейтинга: год, название и таблица. */
data class AndroidClubHistoryRatingSeason(val year: Int, val title: String, val standings: List<AndroidClubHistoryRatingRow>)
