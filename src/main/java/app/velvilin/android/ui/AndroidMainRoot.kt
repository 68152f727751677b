/*
 * Builds the Android app's top-level screen from an AndroidAppRuntime and an
 * AndroidAppExperienceCoordinator. Pending deep links are split three ways: club invites go to an
 * invite sheet, week demos go to a demo entry, and every other link goes to the scaffold, with
 * each path ending in runtime.consumeLink. One experience overlay is drawn after the scaffold,
 * chosen from resume state, any active external surface and which of the first-run screen,
 * permission prompt, rating question and push banner are available. Two effects keep the
 * coordinator tied to the signed-in session and to positive-moment events while this composable
 * stays in composition.
 */
package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import app.velvilin.android.AndroidAppRuntime
import app.velvilin.android.game.AndroidWeekDemoEntry
import app.velvilin.android.release.AndroidAppExperienceCoordinator
import app.velvilin.android.network.AndroidDeepLink
import app.velvilin.android.push.AndroidForegroundPush
import app.velvilin.android.release.AndroidPositiveMoments
import app.velvilin.android.release.androidVisibleExperience

@Composable
fun AndroidMainRoot(
    activity: ComponentActivity,
    runtime: AndroidAppRuntime,
    experience: AndroidAppExperienceCoordinator,
    onEnableNotifications: () -> Unit
) {
    val session = runtime.session
    val coreVerified = runtime.coreVerified
    // The token is read during this composition, so the sign-out lambda below only targets the
    // session that was current when the screen last composed.
    val token = session.value?.token
    val signInError = runtime.signInError
    val signingIn = runtime.signingIn
    val pendingLink = runtime.pendingLink
    val guestPlayer = runtime.guestPlayer
    val needsOnboarding = runtime.needsOnboarding
    val releasePresentation = experience.release.presentation
    val pushPrompt = experience.push.permissionPrompt
    val ratingQuestion = experience.rating.questionPresented
    val pushBanner = AndroidForegroundPush.banner
    val experienceResumed = experience.isResumed
    val externalSurfaceActive = experience.externalSurfaceActive

    // The effect is keyed on userId, so it runs again only when the user changes, not when the
    // same user's session object is replaced.
    LaunchedEffect(session.value?.userId) {
        experience.onSessionChanged(session.value)
    }
    // The listener is registered only while this composable is composed, and it is cleared on
    // dispose so AndroidPositiveMoments stops calling the coordinator. A new coordinator instance
    // replaces the old listener.
    DisposableEffect(experience) {
        AndroidPositiveMoments.setListener(experience::recordPositiveMoment)
        onDispose { AndroidPositiveMoments.setListener(null) }
    }

    // A link that is neither kind gives null for both values, and neither the invite sheet nor the
    // demo entry is shown.
    val invite = (pendingLink.value as? AndroidDeepLink.ClubInvite)
    val weekDemo = (pendingLink.value as? AndroidDeepLink.ClubWeekDemo)

    AndroidAppScaffold(
        session = session.value,
        coreVerified = coreVerified.value,
        signInError = signInError.value,
        signingIn = signingIn.value,
        onSignIn = runtime::signIn,
        onSignInVk = runtime::startVkSignIn,
        onSignInDeveloper = runtime::signInDeveloper,
        onSignUp = runtime::signUp,
        onSignOut = { runtime.signOutIfSessionMatches(token) },
        onSession = runtime::persistSession,
        onOpenJudgeMode = runtime::openJudgeMode,
        onOpenClubOs = runtime::openClubOs,
        onRefreshEnrichment = runtime::refreshStartupEnrichment,
        deepLink = pendingLink.value.takeUnless {
            // These two link kinds are withheld from the scaffold because the invite sheet and the
            // demo entry below handle them. Without this, the same link could be handled twice.
            it is AndroidDeepLink.ClubInvite || it is AndroidDeepLink.ClubWeekDemo
        },
        onDeepLinkConsumed = runtime::consumeLink,
        needsOnboarding = needsOnboarding.value,
        guestPlayer = guestPlayer.value,
        onSkipOnboarding = runtime::skipOnboarding,
        onPickPlayer = runtime::selectGuestPlayer,
        onVisibleActivityFeature = runtime::reportVisibleActivityFeature,
    )

    // Pick the single experience layer to show on top of the scaffold.
    val visibleExperience = androidVisibleExperience(
        resumed = experienceResumed.value,
        externalSurfaceActive = externalSurfaceActive.value,
        hasRelease = releasePresentation.value != null,
        hasPermission = pushPrompt.value != null,
        hasRating = ratingQuestion.value,
        hasBanner = pushBanner.value != null,
    )
    // visibleExperience decides which overlay is drawn. The other arguments only supply its
    // content and callbacks.
    AndroidExperienceOverlays(
        layer = visibleExperience,
        presentation = releasePresentation.value,
        prompt = pushPrompt.value,
        banner = pushBanner.value,
        onOpenUpdate = { value ->
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
        },
        onDismissRelease = experience.release::dismiss,
        onEnableNotifications = onEnableNotifications,
        onDismissNotifications = experience.push::dismissPermissionPrompt,
        onLikeApp = { experience.completeRatingQuestion(true) },
        onDeferRating = { experience.completeRatingQuestion(false) },
        onOpenBanner = { banner ->
            experience.push.recordNotificationOpen(banner.deliveryId, banner.deeplink)
            runtime.handleIncoming(banner.deeplink?.let(Uri::parse))
            AndroidForegroundPush.dismiss()
        },
        onDismissBanner = AndroidForegroundPush::dismiss,
    )

    // The sheet stays up until its dismiss callback consumes the link and clears pendingLink.
    invite?.let { incoming ->
        AndroidClubInviteSheet(
            token = incoming.token,
            session = session.value,
            onDismiss = runtime::consumeLink,
            onRefreshSession = runtime::refreshSession,
        )
    }

    // Closing the demo consumes the link, which clears weekDemo on the next composition.
    weekDemo?.let { demo ->
        AndroidWeekDemoEntry(token = demo.token, onDismiss = runtime::consumeLink)
    }

}
