/*
 * Lists the club statistics sections in order, each with its display title.
 */
package app.velvilin.android.ui

internal enum class AndroidClubStatisticsSection(val title: String) {
    Overview("Обзор"),
    Players("Игроки"),
    Evenings("Вечера"),
    Games("Игры"),
}
