/*
 * Adapts the shared AppRatingPolicy to millisecond timestamps by converting each one to fractional
 * seconds; for example, 1_500 ms becomes 1.5 s.
 */
package app.velvilin.android.release

import app.velvilin.client.experience.AppRatingPolicy

object AndroidRatingPromptPolicy {
    const val minimumSessions = 3
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    val minimumAccountAgeMs = 7L * 24 * 60 * 60 * 1_000
    val cooldownMs = 120L * 24 * 60 * 60 * 1_000

    fun isEligible(
        nowMs: Long,
        firstLaunchAtMs: Long?,
        sessionCount: Int,
        lastPromptAtMs: Long?,
        releaseUiShownThisSession: Boolean,
    ): Boolean =
        AppRatingPolicy.isEligible(
            nowSeconds = nowMs / 1_000.0,
            firstLaunchAtSeconds = firstLaunchAtMs?.let { it / 1_000.0 },
            sessionCount = sessionCount,
            lastPromptAtSeconds = lastPromptAtMs?.let { it / 1_000.0 },
            releaseUiShownThisSession = releaseUiShownThisSession)
}
