/*
 * Drives the cancellation of a club evening as Compose-observable state. prepare asks the
 * repository whether the signed-in user manages the evening. confirm and then cancelConfirmed
 * perform the cancel, and accept turns a cancelled evening into a receipt and records it in the
 * per-user history. refreshReceipt and resumePolling poll the publication cleanup status for those
 * receipts. Three jobs (access check, mutation, polling) share the receipts list and session. A
 * generation counter lets only the latest prepare write results. close cancels all jobs, while
 * pause leaves an in-flight cancel running.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidEventCancellationRepository
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.ManagedClubEvent
import app.velvilin.android.network.PublicationCleanup
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.android.session.AndroidEventCancellationHistory
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.CancelledEveningHistoryEntry
import app.velvilin.android.session.EmptyAndroidEventCancellationHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * wait runs between cleanup polling rounds (2.5 s by default), and onCancelled is told every event
 * id that becomes or is loaded as cancelled.
 */
class AndroidEventCancellationModel(
    private val repository: AndroidEventCancellationRepository,
    private val scope: CoroutineScope,
    private val onCancelled: (String) -> Unit,
    private val wait: suspend () -> Unit = { delay(2_500) },
    private val history: AndroidEventCancellationHistory = EmptyAndroidEventCancellationHistory,
) {
    // These fields are read by Compose and written only by the model, so every assignment happens
    // through the methods below.
    var event by mutableStateOf<AndroidUpcomingEvent?>(null)
        private set
    var canCancel by mutableStateOf(false)
        private set
    var hasManagementRole by mutableStateOf(false)
        private set
    var checkingAccess by mutableStateOf(false)
        private set
    var cancelling by mutableStateOf(false)
        private set
    var confirming by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var receipts by mutableStateOf<List<EventCancellationReceipt>>(emptyList())
        private set
    var featuredReceiptId by mutableStateOf<String?>(null)
        private set

    // Holds the management result from the latest successful access check, and stays null while a
    // check runs or after it fails. cancelConfirmed refuses to act without it.
    private var access: ManagedClubEvent? = null
    private var session: AndroidSession? = null
    private var roles: List<AndroidClubRole> = emptyList()
    private var accessJob: Job? = null
    private var mutationJob: Job? = null
    // Only one polling job exists at a time: refreshReceipt and resumePolling each cancel the
    // previous one before launching.
    private var pollJob: Job? = null
    // Incremented on every prepare call so results of superseded access checks are ignored.
    private var generation = 0
    // Recomputed on every read from the current receipts and featured id.
    val receiptGroups get() = groupCancellationReceipts(receipts, featuredReceiptId)

    // The featured receipt is cleared only once its cleanup is settled, so an unfinished receipt
    // stays featured even if dismissed.
    fun dismissCompletedReceipt(eventId: String) {
        if (featuredReceiptId == eventId &&
            receipts.any { it.eventId == eventId && isCancellationReceiptSettled(it) }
        ) featuredReceiptId = null
    }

    val cancelledIds get() = receipts.map { it.eventId }.toSet()

    // Resets all per-evening state synchronously, then checks access in the background. For
    // example, two quick calls get versions 1 and 2, and when the first check returns it sees
    // generation 2 and drops its result. Without a management role or session no check is launched
    // and canCancel stays false.
    fun prepare(event: AndroidUpcomingEvent, session: AndroidSession?) {
        accessJob?.cancel()
        val version = ++generation
        changeSession(session)
        this.event = event
        roles = eventManagementRoles(event, session?.clubRoles.orEmpty())
        hasManagementRole = roles.isNotEmpty() && session != null
        access = null
        canCancel = false
        confirming = false
        error = null
        checkingAccess = false
        if (!hasManagementRole || session == null) return
        checkingAccess = true
        accessJob = scope.launch {
            try {
                val managed = repository.management(event.id, event.clubId)
                // A cancelled check stops here rather than writing state for an evening that is no
                // longer shown.
                ensureActive()
                // A response for a different event id is ignored, as is one from a superseded
                // prepare.
                if (generation != version || managed.id != event.id) return@launch
                access = managed
                canCancel = canCancelManagedEvent(
                    managed,
                    session.userId,
                    roles,
                )
                // An already cancelled evening is shown as a receipt to its managers.
                if (managed.status == "cancelled" &&
                    canManageClubEvent(managed, session.userId, roles)
                ) {
                    // An evening found already cancelled is added as a receipt with no cleanup,
                    // and its cleanup status is fetched at once.
                    accept(event, cleanup = null)
                    refreshReceipt(event.id)
                }
            } catch (_: Exception) {
                // Catching Exception also catches cancellation, so ensureActive rethrows it and a
                // cancelled check never sets the error.
                ensureActive()
                if (generation == version) {
                    error = "Не удалось проверить права на этот вечер. Попробуйте ещё раз."
                }
            } finally {
                // A newer prepare owns checkingAccess, so only the current generation may clear
                // it.
                if (generation == version) checkingAccess = false
            }
        }
    }

    // Only a change of user id reloads receipts from that user's history, each with a null cleanup
    // so resumePolling fetches it. Replacing the session object for the same user keeps all state
    // as it is.
    fun changeSession(next: AndroidSession?) {
        if (session?.userId != next?.userId) {
            pause()
            featuredReceiptId = null
            receipts = next?.let { current ->
                history.load(current.userId).map { entry ->
                    EventCancellationReceipt(
                        entry.id,
                        entry.clubId,
                        entry.title,
                        null,
                        scheduledAt = entry.scheduledAt,
                        timezone = entry.timezone,
                    )
                }
            }.orEmpty()
            // Reloaded history entries are reported as cancelled so callers can hide those
            // evenings.
            receipts.forEach { onCancelled(it.eventId) }
            access = null
            canCancel = false
            confirming = false
            hasManagementRole = false
            // The new session is set before polling resumes, so history retries inside
            // updateReceipt record under the new user.
            session = next
            resumePolling()
            return
        }
        session = next
    }

    fun confirm() {
        // Confirmation can only open when access allows cancelling and no cancel is running.
        if (canCancel && !cancelling) confirming = true
    }

    fun leave() {
        // The dialog cannot be left while a cancel is in flight.
        if (!cancelling) confirming = false
    }

    fun cancelConfirmed() {
        val target = event ?: return
        val currentSession = session ?: return
        val currentAccess = access ?: return
        // Permission is checked again against the stored access and roles, not just the cached
        // canCancel flag.
        if (!confirming || cancelling || !canCancel ||
            !canCancelManagedEvent(currentAccess, currentSession.userId, roles)
        ) return
        cancelling = true
        error = null
        mutationJob = scope.launch {
            try {
                val outcome = repository.cancel(target.id, target.clubId)
                    .also { result ->
                        ensureActive()
                        // A response for another event, or one not marked cancelled, throws here
                        // and falls into the catch below, which shows the error.
                        check(result.event.id == target.id &&
                            result.event.status == "cancelled") { "Check failed." }
                    }
                // The user switched accounts meanwhile: only record the cancellation for the acting user.
                if (this@AndroidEventCancellationModel.session?.userId !=
                    currentSession.userId
                ) {
                    // A history write failure in this branch is swallowed unless the job was
                    // cancelled, and no receipt is shown to the new user.
                    try {
                        history.record(
                            currentSession.userId,
                            CancelledEveningHistoryEntry(
                                target.id,
                                target.clubId,
                                target.title,
                                target.scheduledAt,
                                target.timezone,
                            ),
                        )
                    } catch (_: Exception) {
                        ensureActive()
                    }
                    onCancelled(target.id)
                } else {
                    // The receipt keeps the cleanup returned by the cancel. Confirmation flags are
                    // reset only if the same evening is still displayed.
                    accept(target, outcome.cleanup)
                    if (event?.id == target.id) {
                        confirming = false
                        canCancel = false
                    }
                    // Receipts from history without cleanup are fetched first, and any pending
                    // cleanup is then polled.
                    resumePolling()
                }
            } catch (_: Exception) {
                ensureActive()
                confirming = false
                // Any failure, including the check above, closes the dialog, and the user must
                // confirm again to retry.
                error = "Отмена не подтверждена. Проверьте состояние вечера или повторите отмену."
            } finally {
                // Runs on success, failure and cancellation, so cancelling never stays true.
                cancelling = false
            }
        }
    }

    private suspend fun accept(target: AndroidUpcomingEvent, cleanup: PublicationCleanup?) {
        val receipt = EventCancellationReceipt(
            target.id,
            target.clubId,
            target.title,
            cleanup,
            scheduledAt = target.scheduledAt,
            timezone = target.timezone,
        )
        featuredReceiptId = target.id
        // The new receipt goes first, any older receipt for the same id is removed, and the list
        // is capped at 30. With 30 receipts and a new id, the oldest one falls off the end.
        receipts = (listOf(receipt) + receipts.filterNot { it.eventId == target.id }).take(30)
        session?.let { current ->
            try {
                history.record(
                    current.userId,
                    CancelledEveningHistoryEntry(
                        target.id,
                        target.clubId,
                        target.title,
                        target.scheduledAt,
                        target.timezone,
                    ),
                )
            } catch (_: Exception) {
                // A failed history write is kept on the receipt as persistenceError, so
                // updateReceipt can retry it later.
                currentCoroutineContext().ensureActive()
                receipts = receipts.map {
                    if (it.eventId == target.id) {
                        it.copy(
                            persistenceError =
                                "Не удалось сохранить историю на устройстве.",
                        )
                    } else {
                        it
                    }
                }
            }
        }
        // Called even when the history write fails or there is no session.
        onCancelled(target.id)
    }

    // retry is passed through to repository.cleanup. After the single update, polling continues
    // for every pending receipt, not just this one.
    fun refreshReceipt(eventId: String, retry: Boolean = false) {
        pollJob?.cancel()
        pollJob = scope.launch {
            updateReceipt(eventId, retry)
            ensureActive()
            pollPending()
        }
    }

    private suspend fun updateReceipt(eventId: String, retry: Boolean = false) {
        // Does nothing if the receipt was removed, for example after a user switch.
        val current = receipts.firstOrNull { it.eventId == eventId } ?: return
        // Retry saving the local history entry if it failed before.
        current.persistenceError?.let {
            session?.let { activeSession ->
                try {
                    history.record(
                        activeSession.userId,
                        CancelledEveningHistoryEntry(
                            current.eventId,
                            current.clubId,
                            current.title,
                            current.scheduledAt,
                            current.timezone,
                        ),
                    )
                    currentCoroutineContext().ensureActive()
                    // Clearing persistenceError after a successful write stops later updates from
                    // recording the entry again.
                    receipts = receipts.map {
                        if (it.eventId == eventId) it.copy(persistenceError = null) else it
                    }
                } catch (_: Exception) {
                    currentCoroutineContext().ensureActive()
                }
            }
        }
        try {
            val cleanup = repository.cleanup(eventId, current.clubId, retry)
            currentCoroutineContext().ensureActive()
            // A successful fetch replaces cleanup and clears any earlier cleanup error.
            receipts = receipts.map {
                if (it.eventId == eventId) it.copy(
                    cleanup = cleanup,
                    error = null,
                ) else it
            }
        } catch (_: Exception) {
            currentCoroutineContext().ensureActive()
            // On failure the previous cleanup value is kept and only the error text is set.
            receipts = receipts.map {
                if (it.eventId == eventId) {
                    it.copy(
                        error =
                            "Не удалось проверить удаление публикаций.",
                    )
                } else it
            }
        }
    }

    private suspend fun pollPending() {
        // At most 20 rounds run, so with the default wait that is about 50 seconds plus request
        // time. Polling ends early once no receipt has pending cleanup.
        repeat(20) {
            val ids = receipts.mapNotNull { it.takeIf { r -> r.cleanup?.pending == true }?.eventId }
            if (ids.isEmpty()) return
            wait()
            currentCoroutineContext().ensureActive()
            // Updates run one after another, and receipts that became pending during a round are
            // picked up in the next round.
            ids.forEach { updateReceipt(it) }
        }
    }

    fun resumePolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // Only receipts that never got a cleanup result are fetched here, which covers those
            // loaded from history or accepted without cleanup.
            receipts.filter { it.cleanup == null }
                .map { it.eventId }
                .forEach { updateReceipt(it) }
            ensureActive()
            pollPending()
        }
    }
    fun pause() {
        // The mutation job is left running, so a confirmed cancel still completes.
        accessJob?.cancel()
        pollJob?.cancel()
    }
    fun close() {
        // Also cancels an in-flight cancel, and its finally block then clears cancelling.
        pause()
        mutationJob?.cancel()
    }
}
