/*
 * Builds the screen state for a pending provider booking handoff and re-checks it while the app is
 * in the foreground. A process lifecycle observer tracks foreground state, and the pending booking
 * for the event and user is looked up on each composition. A check then reruns whenever foreground
 * state, identity, handoff, status or a manual counter changes, and any confirmed event is handed
 * to the caller. The result is null unless the status is "pending"; otherwise it holds the
 * handoff, the checking flag and two callbacks. openElevenBooking opens the booking URL in an
 * external activity.
 */
package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.ProviderBookingHandoff
import app.velvilin.android.network.isElevenBookingUrl
import app.velvilin.android.session.AndroidEventRegistrationController
import app.velvilin.android.session.AndroidSession

@Composable
fun rememberProviderBookingHandoffPresentation(
    event: AndroidUpcomingEvent?,
    registration: AndroidEventRegistrationController,
    session: AndroidSession?,
    onConfirmed: (AndroidUpcomingEvent) -> Unit,
): ProviderBookingHandoffPresentation? {
    // Seeded from the current process state so the first composition is correct; the observer
    // below only reports later transitions.
    var appForeground by remember {
        mutableStateOf(
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
        )
    }
    val poke = remember { mutableIntStateOf(0) }

    DisposableEffect(Unit) {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) appForeground = true
            if (event == Lifecycle.Event.ON_STOP) appForeground = false
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the process-wide lifecycle from updating this
        // composition's state after it leaves.
        onDispose { lifecycle.removeObserver(observer) }
    }

    val pending = event?.let { registration.pendingBooking(eventId = it.id, userId = session?.userId) }
    // Lets the running check call the newest callback without restarting when the caller passes a
    // new lambda.
    val currentOnConfirmed by rememberUpdatedState(onConfirmed)
    // Bumping the counter restarts the check effect below.
    val onManualCheck = remember(pending, registration) {
        {
            // A tap while in the background, not pending, or mid-check adds no extra check.
            if (appForeground && pending?.status == "pending" && !registration.isCheckingHandoff) {
                poke.intValue += 1
            }
            Unit
        }
    }

    // Any key change cancels the running check and starts a new one; for example, poke going from
    // 0 to 1 reruns it for the same booking.
    LaunchedEffect(
        appForeground,
        event?.id,
        session?.userId,
        session?.token,
        pending?.handoff?.id,
        pending?.status,
        poke.intValue,
    ) {
        if (!appForeground || event == null || pending?.status != "pending") return@LaunchedEffect
        val result = registration.checkPendingBooking(event = event, session = session)
        result?.confirmedEvent?.let { currentOnConfirmed(it) }
    }

    // Any status other than "pending" yields null, but the effects above are still set up on every
    // composition.
    val handoff = pending?.handoff?.takeIf { pending.status == "pending" } ?: return null
    val context = LocalContext.current
    val checking = registration.isCheckingHandoff
    val onOpenBooking = remember(context, handoff) {
        { openElevenBooking(context, handoff.bookingUrl) }
    }
    return ProviderBookingHandoffPresentation(
        handoff = handoff,
        checking = checking,
        open = onOpenBooking,
        check = onManualCheck,
    )
}

fun openElevenBooking(context: Context, url: String) {
    // URLs that isElevenBookingUrl rejects are ignored without feedback.
    if (!isElevenBookingUrl(url)) return
    // A failure to start an activity, such as no app handling the URL, is swallowed, so the tap
    // does nothing instead of crashing.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // Needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
