/*
 * Evening list phases, each carrying its own tab title.
 */
package app.velvilin.android.ui

enum class AndroidClubEveningPhase(val title: String) {
    Upcoming("Предстоящие"),
    Completed("Завершённые"),
}
