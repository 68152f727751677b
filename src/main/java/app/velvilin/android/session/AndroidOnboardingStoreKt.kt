/*
 * Records whether onboarding has finished, in the preferences file shared with the guest
 * selection. The flag defaults to false, and this code can only set it to true.
 */
package app.velvilin.android.session

import android.content.Context

private const val DONE = "done"

const val ONBOARDING_PREFS = "velvilin.onboarding"

fun loadOnboardingDone(context: Context): Boolean =
    context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE).getBoolean(DONE, false)

fun saveOnboardingDone(context: Context) {
    context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE).edit().putBoolean(DONE, true).apply()
}
