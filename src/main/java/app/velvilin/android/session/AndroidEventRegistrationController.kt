/*
 * Runs join and cancel requests for events through a shared EventRegistrationSession state
 * machine, carrying out each command it issues (a mutation, then a refresh) against a registration
 * source and reporting results back to it. Every change bumps a Compose int state, so composables
 * that read state, pendingBooking or message recompose. Provider booking handoffs are stored per
 * user and event: run records one, and checkPendingBooking polls it until it is confirmed,
 * expired, revoked, times out or is cancelled. Both entry points call resetForOwner first so one
 * user's bookings and requests never carry over to another, and after close both return null.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.AndroidRegistrationMutation
import app.velvilin.android.network.AndroidRegistrationSource
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.HttpAndroidRegistrationSource
import app.velvilin.android.network.ProviderBookingHandoff
import app.velvilin.android.network.applyHomeRegistration
import app.velvilin.android.network.registrationInput
import app.velvilin.android.network.registrationIssueMessage
import app.velvilin.android.network.registrationMutationFailure
import app.velvilin.android.network.registrationRoster
import app.velvilin.client.events.EventRegistrationSession
import app.velvilin.client.events.RegistrationAction
import app.velvilin.client.events.RegistrationCommand
import app.velvilin.client.events.RegistrationEffect
import app.velvilin.client.events.RegistrationIssue
import app.velvilin.client.events.RegistrationMutationResult
import app.velvilin.client.events.RegistrationRefreshResult
import app.velvilin.client.events.RegistrationRoster
import app.velvilin.client.events.RegistrationState

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class AndroidEventRegistrationController(
    private val source: AndroidRegistrationSource = HttpAndroidRegistrationSource(),
) {
    /**
     * Result of run. When succeeded is false and bookingHandoff is set, the user still has to
     * finish the booking with the provider, and event is returned unchanged.
     */
    data class Outcome(
        val event: AndroidUpcomingEvent,
        val succeeded: Boolean,
        val bookingHandoff: ProviderBookingHandoff? = null,
    )

    /**
     * status stays "pending" until checkPendingBooking stores "expired" or "revoked". message and
     * run compare against these exact strings.
     */
    data class PendingBooking(
        val handoff: ProviderBookingHandoff,
        val status: String = "pending",
    )

    /**
     * Owns the per-event registration state. Each command it hands out is checked with isCurrent
     * after every suspension, so a run that has been superseded stops.
     */
    private val shared = EventRegistrationSession()
    /**
     * Keyed by userId first, then eventId.
     */
    private val pendingBookings = mutableMapOf<Pair<String, String>, PendingBooking>()
    /**
     * Compose state that readers touch to subscribe. Every change to shared or pendingBookings
     * increments it.
     */
    private var revision by mutableIntStateOf(0)
    /**
     * Never reset once set, so a closed controller stays inert.
     */
    private var closed = false
    private var ownerId: String? = null
    /**
     * Cancellation handle of the single active handoff check. Starting a new check cancels the
     * previous one.
     */
    private var requestCancellation: AndroidHttpCancellation? = null
    /**
     * Both fields null means no decision was reached: a timeout, an error, or a confirmation whose
     * registration could not be matched to the user.
     */
    data class BookingCheck(
        val confirmedEvent: AndroidUpcomingEvent? = null,
        val terminalStatus: String? = null,
    )

    val version: Int get() = revision

    fun state(eventId: String): RegistrationState {
        // Reading revision makes Compose record a dependency, because shared itself is not
        // observable.
        @Suppress("UNUSED_EXPRESSION") revision
        return shared.state(eventId)
    }

    fun pendingBooking(eventId: String, userId: String?): PendingBooking? {
        @Suppress("UNUSED_EXPRESSION") revision
        // A null or blank userId yields null rather than a lookup.
        return userId?.takeIf(String::isNotBlank)?.let { pendingBookings[it to eventId] }
    }

    /**
     * Pending-booking statuses take precedence over session issues. For example, an "expired"
     * entry returns the expiry text before the session state is consulted.
     */
    fun message(eventId: String, userId: String? = ownerId): String? {
        @Suppress("UNUSED_EXPRESSION") revision
        val pending = userId?.let { pendingBookings[it to eventId] }
        if (pending?.status == "pending") return "Завершите запись в YClients"
        if (pending?.status == "expired") return "Срок формы истёк. Нажмите «Записаться» ещё раз."
        if (pending?.status == "revoked") return "Запись не подтверждена. Нажмите «Записаться» ещё раз."
        val state = state(eventId)
        return state.issue
            .takeIf { it != RegistrationIssue.NONE }
            ?.let { registrationIssueMessage(it, state.action == RegistrationAction.JOIN) }
    }

    fun clear(eventId: String) {
        shared.clearPresentation(eventId)
        revision += 1
    }

    /**
     * Cancels the in-flight handoff check and drops every stored booking before handing the
     * session to the fixed owner "closed".
     */
    fun close() {
        closed = true
        requestCancellation?.cancel()
        requestCancellation = null
        pendingBookings.clear()
        shared.changeOwner("closed")
        revision += 1
    }

    /**
     * Returns null when the controller is closed, when shared.start declines, or when the command
     * stops being current. A non-null fixtureMutation replaces both the network mutation and the
     * refresh.
     */
    suspend fun run(
        event: AndroidUpcomingEvent,
        join: Boolean,
        nickname: String?,
        arrivalTime: String?,
        session: AndroidSession?,
        now: Instant = Instant.now(),
        fixtureMutation: ((String, Boolean, String?) -> Unit)? = null,
    ): Outcome? {
        if (closed) return null
        resetForOwner(session?.userId)
        val userId = session?.userId?.takeIf(String::isNotBlank)
        // A pending handoff is returned again without a new mutation. An expired or revoked entry
        // is removed so that this attempt starts fresh.
        if (join && userId != null) {
            val pending = pendingBookings[userId to event.id]
            if (pending?.status == "pending") return Outcome(event, false, pending.handoff)
            if (pending != null) pendingBookings -= userId to event.id
        }
        val input = event.registrationInput(session?.userId, nickname.orEmpty(), arrivalTime, now)
        // Even when start declines, revision is bumped so the UI shows whatever start recorded.
        val command = shared.start(input, if (join) RegistrationAction.JOIN else RegistrationAction.CANCEL)
            ?: return null.also { revision += 1 }
        revision += 1
        var current: RegistrationCommand? = command
        var result = event
        try {
        // Each pass executes one command. MUTATE asks shared.mutated for the next command, while
        // any other effect refreshes and ends the loop.
        while (true) {
            val active = current ?: break
            if (!shared.isCurrent(active)) return null
            when (active.effect) {
                RegistrationEffect.MUTATE -> {
                    // Fixture runs report a synthetic registration ID such as
                    // "fixture:<eventId>:<userId, or nickname when there is no userId>".
                    val mutation = if (fixtureMutation != null) {
                        fixtureMutation(event.id, join, active.input.arrivalTime)
                        Result.success<AndroidRegistrationMutation>(
                            AndroidRegistrationMutation.Registered("fixture:${event.id}:${session?.userId ?: nickname}")
                        )
                    } else {
                        source.mutate(active, session?.token.orEmpty(), session?.userId.orEmpty())
                    }
                    if (!shared.isCurrent(active)) return null
                    val handoff = (mutation.getOrNull() as? AndroidRegistrationMutation.BookingHandoffRequired)?.handoff
                    // Records the mutation as a failed 409 "provider_booking_pending" so the
                    // session state reflects the wait, then returns early without refreshing.
                    if (join && userId != null && handoff != null) {
                        pendingBookings[userId to event.id] = PendingBooking(handoff)
                        shared.mutated(
                            active,
                            RegistrationMutationResult(false, 409, "provider_booking_pending"),
                        )
                        revision += 1
                        return Outcome(result, false, handoff)
                    }
                    val registration = (mutation.getOrNull() as? AndroidRegistrationMutation.Registered)?.registrationId
                    if (registration != null) {
                        // Applies the new registration locally to a one-element list and unwraps
                        // it, so result reflects the change even if the refresh later fails.
                        result = applyHomeRegistration(
                            listOf(result),
                            event.id,
                            session?.userId.orEmpty(),
                            join,
                            active.input.nickname,
                            active.input.arrivalTime,
                            registration,
                        ).single()
                    }
                    val failure = mutation.exceptionOrNull()
                    // A failed mutation is mapped by registrationMutationFailure, and the session
                    // decides whether another command follows.
                    current = shared.mutated(
                        active,
                        if (failure == null) RegistrationMutationResult(true) else registrationMutationFailure(failure),
                    )
                    revision += 1
                }
                else -> {
                    // Fixture runs keep the locally updated event instead of refreshing from the server.
                    val refreshed = if (fixtureMutation != null) result else source.refresh(event.id, session?.token.orEmpty()).getOrNull()
                    if (!shared.isCurrent(active)) return null
                    // True only when the refresh produced an event and its roster lists this user,
                    // matched by user ID, nickname or the viewer's registration.
                    val registered = refreshed?.let {
                        RegistrationRoster.registered(
                            it.registrationRoster(),
                            session?.userId,
                            active.input.nickname,
                            it.viewerAppUserId,
                            it.viewerRegistrationId,
                        )
                    } == true
                    shared.refreshed(active, RegistrationRefreshResult(refreshed != null, registered))
                    current = null
                    // When the refresh fails, the locally updated result is kept.
                    refreshed?.let { result = it }
                    revision += 1
                }
            }
        }
        return Outcome(result, shared.state(event.id).succeededFor(if (join) RegistrationAction.JOIN else RegistrationAction.CANCEL))
        } catch (cause: CancellationException) {
            current?.let(shared::abandon)
            revision += 1
            throw cause
        }
    }

    /**
     * Polls the provider every 2 seconds. Returns null when preconditions fail (closed, no user,
     * no pending entry or blank token) and BookingCheck() when no decision was reached.
     */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun checkPendingBooking(
        event: AndroidUpcomingEvent,
        session: AndroidSession?,
        maxWaitMillis: Long = 30_000,
    ): BookingCheck? {
        if (closed) return null
        val userId = session?.userId?.takeIf(String::isNotBlank) ?: return null
        resetForOwner(userId)
        val key = userId to event.id
        val initial = pendingBookings[key]?.takeIf { it.status == "pending" }?.handoff ?: return null
        val token = session.token.takeIf(String::isNotBlank) ?: return null
        val cancellation = AndroidHttpCancellation()
        // Only one handoff check runs at a time: the previous one's HTTP requests are aborted
        // here.
        requestCancellation?.cancel()
        requestCancellation = cancellation
        handoffCheckInProgress = true
        revision += 1
        // Cancelling the caller also aborts the in-flight provider requests.
        val detachCancellation = coroutineContext[Job]?.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) { cancellation.cancel() }
        return try {
            // The wait is clamped, so 60000 becomes 30000 and a negative value becomes 0. Zero
            // times out at once and yields BookingCheck().
            withTimeoutOrNull(maxWaitMillis.coerceIn(0, 30_000)) {
                while (true) {
                    if (closed) return@withTimeoutOrNull null
                    // Stops as soon as the stored handoff is replaced or removed, for example by
                    // an owner reset or close.
                    if (pendingBookings[key]?.handoff?.id != initial.id) return@withTimeoutOrNull null
                    cancellation.throwIfCancelled()
                    val status = withContext(Dispatchers.IO) {
                        source.checkHandoff(event.id, initial.id, token, cancellation)
                    }
                    // && binds tighter than ||, so confirmation needs the viewer to be this user
                    // holding registrationId, or any member entry pairing that ID with this user.
                    // Otherwise polling continues.
                    val confirmed = when (status.status) {
                        "confirmed" -> {
                            // A confirmation without a registration ID cannot be matched, so
                            // polling ends with no decision.
                            val registrationId = status.registrationId ?: return@withTimeoutOrNull BookingCheck()
                            runCatching { source.refreshHandoff(event.id, token, cancellation) }
                                .getOrNull()
                                .takeIf { refreshed ->
                                    refreshed?.viewerAppUserId == userId &&
                                        refreshed?.viewerRegistrationId == registrationId ||
                                        refreshed?.registrationMembers.orEmpty().any {
                                            it.id == registrationId && it.appUserId == userId
                                        }
                                }
                        }
                        "expired", "revoked" -> {
                            // Storing the terminal status makes message show its text, and makes
                            // the next join clear the entry.
                            pendingBookings[key] = PendingBooking(initial, status.status)
                            revision += 1
                            return@withTimeoutOrNull BookingCheck(terminalStatus = status.status)
                        }
                        else -> null
                    }
                    if (confirmed != null) {
                        // Clearing the pending entry and the session's presentation lets the
                        // confirmed event stand without stale messages.
                        pendingBookings -= key
                        shared.clearPresentation(event.id)
                        revision += 1
                        return@withTimeoutOrNull BookingCheck(confirmedEvent = confirmed)
                    }
                    delay(2_000)
                }
                // Unreachable, but required to give the block a nullable result type.
                @Suppress("UNREACHABLE_CODE")
                null
            } ?: BookingCheck()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            BookingCheck()
        } finally {
            detachCancellation?.dispose()
            cancellation.cancel()
            // Cleared only if no newer check has replaced this handle.
            if (requestCancellation === cancellation) requestCancellation = null
            if (requestCancellation == null) handoffCheckInProgress = false
            revision += 1
        }
    }

    val isCheckingHandoff: Boolean get() = handoffCheckInProgress
    private var handoffCheckInProgress by mutableStateOf(false)


    /**
     * The first owner, coming from null, clears nothing. Switching between users, or to null when
     * there is no session, drops bookings and aborts the active check.
     */
    private fun resetForOwner(nextOwnerId: String?) {
        val previousOwnerId = ownerId
        // A different user took over: drop the previous user's pending bookings and requests.
        if (previousOwnerId != null && previousOwnerId != nextOwnerId) {
            requestCancellation?.cancel()
            requestCancellation = null
            pendingBookings.clear()
            revision += 1
        }
        ownerId = nextOwnerId
    }
}
