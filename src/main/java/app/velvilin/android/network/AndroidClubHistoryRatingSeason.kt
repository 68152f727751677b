package app.velvilin.android.network

/** Итоги одного сезона рейтинга: год, название и таблица. */
data class AndroidClubHistoryRatingSeason(val year: Int, val title: String, val standings: List<AndroidClubHistoryRatingRow>)

/** Одна строка таблицы сезона; игры и рейтинг могут отсутствовать. */
data class AndroidClubHistoryRatingRow(val id: String, val name: String, val rank: Int, val gamesPlayed: Int?, val ratingValue: Double?)
