/*
 * Tracks whether the rating question may be asked, keeping first-launch time, session count and
 * last-prompt time in the velvilin-rating preferences. recordPositiveMoment asks
 * AndroidRatingPromptPolicy whether to raise questionPresented. complete lowers the flag and
 * stamps the prompt time, which later reaches the policy as lastPromptAtMs.
 */
package app.velvilin.android.release

import android.content.Context
import androidx.compose.runtime.mutableStateOf

class AndroidRatingExperience(
    context: Context,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val preferences = context.getSharedPreferences("velvilin-rating", Context.MODE_PRIVATE)
    val questionPresented = mutableStateOf(false)

    // The first-launch stamp is written once and never overwritten, while the session count grows
    // by one on every construction.
    init {
        val now = nowMs()
        if (!preferences.contains(KEY_FIRST_LAUNCH)) {
            preferences.edit().putLong(KEY_FIRST_LAUNCH, now).apply()
        }
        preferences.edit()
            .putInt(KEY_SESSION_COUNT, preferences.getInt(KEY_SESSION_COUNT, 0) + 1)
            .apply()
    }

    fun recordPositiveMoment(releaseUiShownThisSession: Boolean) {
        if (questionPresented.value) return
        if (AndroidRatingPromptPolicy.isEligible(
                nowMs = nowMs(),
                firstLaunchAtMs = preferences.getLong(KEY_FIRST_LAUNCH, 0L).takeIf { it > 0L },
                sessionCount = preferences.getInt(KEY_SESSION_COUNT, 0),
                lastPromptAtMs = preferences.getLong(KEY_LAST_PROMPT, 0L).takeIf { it > 0L },
                releaseUiShownThisSession = releaseUiShownThisSession,
            )
        ) {
            questionPresented.value = true
        }
    }

    internal fun showForDebug() {
        // Sets first launch to just past the policy's minimum age and the session count to its
        // minimum, then runs the normal eligibility check.
        preferences.edit()
            .putLong(
                KEY_FIRST_LAUNCH,
                nowMs() - AndroidRatingPromptPolicy.minimumAccountAgeMs - 1L)
            .putInt(KEY_SESSION_COUNT, AndroidRatingPromptPolicy.minimumSessions)
            .apply()
        recordPositiveMoment(releaseUiShownThisSession = false)
    }

    fun complete(likesApp: Boolean): Boolean {
        if (!questionPresented.value) return false
        questionPresented.value = false
        preferences.edit().putLong(KEY_LAST_PROMPT, nowMs()).apply()
        return likesApp
    }

    private companion object {
        const val KEY_FIRST_LAUNCH = "first-launch-at"
        const val KEY_SESSION_COUNT = "session-count"
        const val KEY_LAST_PROMPT = "last-prompt-at"
    }
}
