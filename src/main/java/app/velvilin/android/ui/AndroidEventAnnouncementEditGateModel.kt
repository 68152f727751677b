/*
 * Gates opening the announcement editor for one upcoming event. check loads an edit snapshot
 * through the repository and keeps it only if it still matches the event and the actor can manage
 * it, publishing loading, error and access-denied flags as Compose state. A generation counter
 * tags each load. close bumps that counter and cancels both the coroutine job and the HTTP
 * cancellation handle, so any late result or failure is ignored. Once a snapshot is held, further
 * check calls do nothing and canOpen becomes true.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidEventAnnouncementEditRepository
import app.velvilin.android.network.AndroidEventAnnouncementEditSnapshot
import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.network.ManagedClubEvent
import app.velvilin.android.session.AndroidClubRole
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class AndroidEventAnnouncementEditGateModel(
    private val event: AndroidUpcomingEvent,
    private val actorId: String,
    private val roles: List<AndroidClubRole>,
    private val repository: AndroidEventAnnouncementEditRepository,
    private val scope: CoroutineScope,
) {
    var loading by mutableStateOf(false); private set
    var snapshot by mutableStateOf<AndroidEventAnnouncementEditSnapshot?>(null); private set
    var error by mutableStateOf(false); private set
    var accessDenied by mutableStateOf(false); private set

    private var job: Job? = null
    private var request: AndroidHttpCancellation? = null
    /**
     * Incremented by each check and by close; a load writes state only while its captured version
     * still equals this value.
     */
    private var generation = 0
    private var closed = false

    val eligible: Boolean
        get() = actorId.isNotBlank() &&
            event.status in setOf("scheduled", "draft") &&
            eventManagementRoles(event, roles).isNotEmpty()
    val canOpen: Boolean get() = !closed && eligible && snapshot != null && !loading

    fun check() {
        // Skips duplicate checks: a load in flight or an already loaded snapshot makes the call
        // return without sending a new request.
        if (!eligible || loading || closed || snapshot != null) return
        val version = ++generation
        job = scope.launch {
            val cancellation = AndroidHttpCancellation(); request = cancellation
            loading = true; error = false; accessDenied = false
            try {
                val loaded = repository.load(event.id, event.clubId, cancellation)
                ensureActive()
                // Results of a closed or superseded load are dropped.
                if (!closed && generation == version) {
                    val managed = ManagedClubEvent(
                        loaded.event.id,
                        loaded.event.clubId,
                        loaded.event.status,
                        loaded.event.createdByAppUserId,
                    )
                    // Rechecks the loaded event against the requested one, comparing club ids
                    // without regard to case, and rechecks the actor's rights. A mismatch throws,
                    // so the catch below reports a general error rather than access denied.
                    if (loaded.event.id != event.id ||
                        !loaded.event.clubId.equals(event.clubId, true) ||
                        loaded.event.status !in setOf("scheduled", "draft") ||
                        !canManageClubEvent(managed, actorId, roles)
                    ) error("Check failed.")
                    snapshot = loaded
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                ensureActive()
                if (!closed && generation == version) {
                    // An HTTP 403 sets only accessDenied; any other failure sets only error.
                    accessDenied = (e as? VelviLinHttpError)?.statusCode == 403
                    error = !accessDenied
                }
            } finally {
                if (!closed && generation == version) loading = false
                // Clears the shared handle only while it still refers to this load's cancellation.
                if (request === cancellation) request = null
            }
        }
    }

    fun close() { closed = true; generation++; job?.cancel(); request?.cancel(); job = null; request = null }
}
