/*
 * Immutable value describing one achievement's unlock state, counters, display text and optional
 * award time.
 */
package app.velvilin.client.playerProgress

/**
 * Only id and title lack defaults.
 */
data class PlayerAchievementSnapshot(
    val id: String,
    val title: String,
    val description: String = "",
    val isUnlocked: Boolean = false,
    val isHidden: Boolean = false,
    val currentValue: Int = 0,
    val targetValue: Int = 0,
    val category: String = "",
    val tier: String = "",
    val icon: String? = null,
    val progress: Double = 0.0,
    val unlockHint: String = "",
    val awardedAtEpochMillis: Long? = null,
)
