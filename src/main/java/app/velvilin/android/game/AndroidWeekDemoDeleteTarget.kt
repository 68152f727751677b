/*
 * Server revision and edit and completion flags for a game being deleted.
 */
package app.velvilin.android.game

data class AndroidWeekDemoDeleteTarget(
    val revision: Int,
    val canEdit: Boolean,
    val completed: Boolean
)
