/*
 * Enumerates history sections, each pairing a display title with a stable lowercase key.
 */
package app.velvilin.android.ui

enum class HistorySection(
    val title: String,
    val key: String
) {
    Overview("Обзор", "overview"),
    Ratings("Рейтинги", "ratings"),
    Players("Игроки", "players"),
    Tournaments("Турниры", "tournaments"),
    Hall("Зал славы", "hall")
}
