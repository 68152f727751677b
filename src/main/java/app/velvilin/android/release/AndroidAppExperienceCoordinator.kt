/*
 * Coordinates the release-update, rating, notification-permission and foreground-banner
 * experiences for one activity, and decides which of them may show. Lifecycle calls set isResumed.
 * externalSurfaceActive marks when a system permission dialog or the Play review flow is on
 * screen. visibleLayer combines these with each experience's presented state through
 * androidVisibleExperience. close tears down the release experience and deletes any redirected
 * preference files.
 */
package app.velvilin.android.release

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import app.velvilin.android.push.AndroidForegroundPush
import app.velvilin.android.push.AndroidInAppBanner
import app.velvilin.android.push.AndroidPushManager
import app.velvilin.android.session.AndroidSession

class AndroidAppExperienceCoordinator(
    activity: Activity,
    debugScenario: String? = null,
    private val main: Handler = Handler(Looper.getMainLooper()),
) {
    private val scenario = AndroidExperienceDebugScenario.from(debugScenario)
    private val experienceStorage = AndroidExperienceDebugStorage(activity, scenario != null)
    /**
     * Automatic release checks run only when no debug scenario is forcing a presentation.
     */
    val release = AndroidReleaseExperience(experienceStorage, fetchOnInit = scenario == null)
    val rating = AndroidRatingExperience(experienceStorage)
    val push = AndroidPushManager(activity, scenario == AndroidExperienceDebugScenario.Notifications)
    val isResumed = mutableStateOf(false)
    val externalSurfaceActive = mutableStateOf(false)
    private val review = AndroidPlayReview(activity)

    init {
        when (scenario) {
            null -> Unit
            AndroidExperienceDebugScenario.Soft ->
                release.showForDebug(AndroidReleasePresentationKind.SoftUpdate)
            AndroidExperienceDebugScenario.Force ->
                release.showForDebug(AndroidReleasePresentationKind.ForceUpdate)
            AndroidExperienceDebugScenario.WhatsNew ->
                release.showForDebug(AndroidReleasePresentationKind.WhatsNew)
            AndroidExperienceDebugScenario.Rating -> rating.showForDebug()
            AndroidExperienceDebugScenario.Notifications -> push.showForDebug()
            AndroidExperienceDebugScenario.Banner -> AndroidForegroundPush.show(
                AndroidInAppBanner(
                    "Эфир", "THEATRUM начал игру", "velvilin://broadcast/g1"))
        }
    }

    fun visibleLayer(): AndroidExperienceLayer? =
        androidVisibleExperience(
            resumed = isResumed.value,
            externalSurfaceActive = externalSurfaceActive.value,
            hasRelease = release.presentation.value != null,
            hasPermission = push.permissionPrompt.value != null,
            hasRating = rating.questionPresented.value,
            hasBanner = AndroidForegroundPush.banner.value != null,
        )

    fun onResume() {
        isResumed.value = true
        push.onResume()
    }

    fun onPause() {
        isResumed.value = false
    }

    fun onSessionChanged(session: AndroidSession?) {
        push.onSessionChanged(session)
    }

    fun recordPositiveMoment() {
        // The rating question is held back for this moment while any release, permission or system
        // UI is shown or was shown this session, all folded into the release-shown flag.
        rating.recordPositiveMoment(
            release.releaseUiShownThisSession ||
                release.presentation.value != null ||
                push.permissionPrompt.value != null ||
                externalSurfaceActive.value)
    }

    fun enableNotifications(requestSystemPermission: () -> Unit) {
        // externalSurfaceActive is raised before the system dialog launches, so visibleLayer hides
        // other layers until completeNotificationPermission clears it.
        if (push.shouldRequestSystemPermission()) {
            externalSurfaceActive.value = true
            requestSystemPermission()
        } else {
            push.enableNotificationsWithoutSystemPrompt()
        }
    }

    fun completeNotificationPermission(granted: Boolean) {
        push.completeSystemPermission(granted)
        externalSurfaceActive.value = false
    }

    fun completeRatingQuestion(likesApp: Boolean) {
        // Nothing happens unless a question was actually presented and the user said they like the
        // app; only then is the Play review flow launched.
        if (!rating.complete(likesApp) || !likesApp) return
        externalSurfaceActive.value = true
        // The flag is cleared through the main Handler, so the Compose state write happens on the
        // main looper whatever thread the review callback uses.
        review.launch { main.post { externalSurfaceActive.value = false } }
    }

    fun close() {
        release.close()
        experienceStorage.close()
    }

    companion object {
        const val EXTRA_DEBUG_SCENARIO = "velvilin.debug.scenario"
    }
}
