/*
 * Decides whether the app may ask for a rating. The user needs at least three sessions and a week
 * since first launch. No release screen may have appeared this session, and 120 days must have
 * passed since any earlier prompt.
 */
package app.velvilin.client.experience

object AppRatingPolicy {
    const val minimumSessions = 3
    const val minimumAccountAgeSeconds = 7 * 24 * 60 * 60.0
    const val cooldownSeconds = 120 * 24 * 60 * 60.0

    fun isEligible(
        nowSeconds: Double,
        firstLaunchAtSeconds: Double?,
        sessionCount: Int,
        lastPromptAtSeconds: Double?,
        releaseUiShownThisSession: Boolean,
    ): Boolean {
        if (releaseUiShownThisSession || sessionCount < minimumSessions || !nowSeconds.isFinite()) return false
        // A missing or non-finite first-launch time makes the user ineligible.
        val firstLaunch = firstLaunchAtSeconds?.takeIf(Double::isFinite) ?: return false
        if (nowSeconds - firstLaunch < minimumAccountAgeSeconds) return false
        val lastPrompt = lastPromptAtSeconds ?: return true
        // Never having been prompted passes. For example, a prompt on day 10 checked on day 129 is
        // 119 days apart, short of the cooldown. A non-finite time always fails.
        return lastPrompt.isFinite() && nowSeconds - lastPrompt >= cooldownSeconds
    }
}
