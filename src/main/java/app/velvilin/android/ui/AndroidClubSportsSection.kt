/*
 * Lists the club sports sections, each carrying its Russian display title.
 */
package app.velvilin.android.ui

internal enum class AndroidClubSportsSection(val title: String) {
    Rating("Рейтинг"),
    Tournaments("Турниры"),
    History("История"),
}
