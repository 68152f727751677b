/*
 * Achievement state, where progress counters default to zero, text to empty and both flags to
 * false.
 */
package app.velvilin.android.session

data class AndroidAchievement(
  val id: String,
  val title: String,
  val description: String = "",
  val isUnlocked: Boolean = false,
  val isHidden: Boolean = false,
  val currentValue: Int = 0,
  val targetValue: Int = 0,
)
