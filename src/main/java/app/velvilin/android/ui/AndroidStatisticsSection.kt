/*
 * Sections of the statistics screen, each with its display title.
 */
package app.velvilin.android.ui

enum class AndroidStatisticsSection(val title: String) {
    All("Моя статистика"),
    Games("История игр"),
    Tournaments("Мои турниры"),
    Achievements("Мои достижения"),
}
