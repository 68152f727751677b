/*
 * Holds the state of a screen that edits an existing event announcement and drives its loading,
 * poster choice and saving through the repository. A snapshot from `seed` or `load` fills the
 * editable text fields. The user edits those fields, and `save` turns them into a draft, uploads a
 * newly chosen poster if there is one, sends the update and then reloads. Every coroutine records
 * the `generation` value at its start and drops its result if that counter has moved, and `close`
 * bumps it so no late result touches the state. Conflicting or unconfirmed saves set a flag that
 * blocks further saves and poster changes until a fresh snapshot is applied.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidEditableEvent
import app.velvilin.android.network.AndroidEventAnnouncementEditDraft
import app.velvilin.android.network.AndroidEventAnnouncementEditRepository
import app.velvilin.android.network.AndroidEventAnnouncementEditSnapshot
import app.velvilin.android.network.AndroidEventAnnouncementPosterUpload
import app.velvilin.android.network.AndroidHttpCancellation
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.network.eventAnnouncementLocalDateTime
import app.velvilin.android.network.parseEventAnnouncementPriceCents
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * `onSaved` receives the refreshed upcoming event only after a successful update; `scope` runs
 * every network and image coroutine.
 */
internal class AndroidEventAnnouncementEditModel(
    private val source: AndroidUpcomingEvent,
    private val repository: AndroidEventAnnouncementEditRepository,
    private val scope: CoroutineScope,
    private val onSaved: (AndroidUpcomingEvent) -> Unit,
) {
    /**
     * The last server state that the fields were filled from; it is null until `seed` or `load`
     * succeeds, and most actions refuse to run while it is null.
     */
    var snapshot by mutableStateOf<AndroidEventAnnouncementEditSnapshot?>(null)
        private set
    var title by mutableStateOf("")
        private set
    var date by mutableStateOf("")
        private set
    var time by mutableStateOf("")
        private set
    var venueName by mutableStateOf("")
        private set
    var address by mutableStateOf("")
        private set
    var description by mutableStateOf("")
        private set
    var price by mutableStateOf("")
        private set
    /**
     * Raw image bytes the user picked, which are not yet on the server; `uploadedPoster` caches
     * the upload result so a retried save does not upload the same bytes twice.
     */
    var selectedPoster by mutableStateOf<ByteArray?>(null)
        private set
    var uploadedPoster by mutableStateOf<AndroidEventAnnouncementPosterUpload?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var imageLoading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var accessDenied by mutableStateOf(false)
        private set
    /** Set when a save ended in a conflict or with an unconfirmed outcome; blocks further saving. */
    var saveOutcomeUnknown by mutableStateOf(false)
        private set

    /**
     * Fields are compared after trimming, so whitespace-only edits do not count. A price that
     * `parseEventAnnouncementPriceCents` rejects counts as a change, so that `save` runs and
     * reports the bad value. For example, "12,5" against an override of 1250 cents is not a draft
     * if the parser reads it as 1250.
     */
    val hasDraft: Boolean get() {
        if (selectedPoster != null) return true
        val current = snapshot ?: return false
        if (title.trim() != current.event.title.trim()) return true
        if (dateTimeChanged(current.event)) return true
        if (venueName.trim() != current.event.venueName.trim()) return true
        if (address.trim() != current.event.address.trim()) return true
        if (description.trim() != current.event.description.trim()) return true
        return runCatching { parseEventAnnouncementPriceCents(price) != current.event.gamePriceOverrideCents }
            .getOrDefault(true)
    }
    val editing: Boolean get() = snapshot != null && !loading && !saving && !saveOutcomeUnknown
    val canSave: Boolean get() = snapshot != null && !accessDenied && hasDraft && !loading && !saving &&
        !imageLoading && !saveOutcomeUnknown

    /** Bumped to make results of earlier coroutines stale. */
    private var generation = 0
    /**
     * `operation` is the current load or save job and `photoOperation` is the image read;
     * `activeRequest` is the HTTP cancellation handle of whichever network call is running now.
     */
    private var operation: Job? = null
    private var photoOperation: Job? = null
    private var activeRequest: AndroidHttpCancellation? = null
    private var disposed = false

    fun seed(authorizedSnapshot: AndroidEventAnnouncementEditSnapshot) {
        // A seed applies only once and only before any snapshot exists; a snapshot for another
        // event or club, or one whose status is neither "scheduled" nor "draft", is ignored
        // silently.
        if (disposed || snapshot != null) return
        if (authorizedSnapshot.event.id != source.id ||
            !authorizedSnapshot.event.clubId.equals(source.clubId, ignoreCase = true) ||
            authorizedSnapshot.event.status !in setOf("scheduled", "draft")) return
        // Bumping the generation makes any load that is still running discard its result instead
        // of overwriting the seeded values.
        generation += 1
        operation?.cancel()
        activeRequest?.cancel()
        loading = false
        applySnapshot(authorizedSnapshot)
    }

    fun load() {
        if (loading || saving || disposed) return
        // Cancelling both the job and the HTTP handle stops the earlier request on the network
        // side as well as its coroutine.
        operation?.cancel()
        activeRequest?.cancel()
        val version = ++generation
        operation = scope.launch {
            val cancellation = AndroidHttpCancellation()
            activeRequest = cancellation
            loading = true
            error = null
            accessDenied = false
            try {
                val loaded = repository.load(source.id, source.clubId, cancellation)
                ensureActive()
                // A newer `load`, `seed` or `close` has taken over, so this result is dropped
                // without changing any state.
                if (disposed || generation != version) return@launch
                // A failed `check` throws `IllegalStateException`, which the generic handler below
                // reports as a load failure.
                check(loaded.event.id == source.id &&
                    loaded.event.clubId.equals(source.clubId, ignoreCase = true))
                check(loaded.event.status in setOf("scheduled", "draft"))
                applySnapshot(loaded)
            } catch (failed: CancellationException) {
                throw failed
            } catch (failed: Exception) {
                ensureActive()
                if (disposed || generation != version) return@launch
                // Only an HTTP 403 marks access as denied, and `canSave` stays false from then on;
                // any other failure keeps the retryable connection message.
                accessDenied = (failed as? VelviLinHttpError)?.statusCode == 403
                error = if (accessDenied) {
                    "Нет доступа к редактированию этого вечера."
                } else {
                    "Не удалось загрузить данные вечера. Проверьте соединение и попробуйте снова."
                }
            } finally {
                // A stale coroutine must not clear `loading`, because the newer operation owns
                // that flag.
                if (!disposed && generation == version) loading = false
                // Identity comparison keeps this coroutine from clearing the handle of a request
                // started after it.
                if (activeRequest === cancellation) activeRequest = null
            }
        }
    }

    /**
     * Edits are dropped while a load or save runs, so the fields cannot drift from the snapshot or
     * draft being applied.
     */
    fun updateTitle(value: String) { if (!saving && !loading) { title = value } }
    fun updateDate(value: String) { if (!saving && !loading) { date = value } }
    fun updateTime(value: String) { if (!saving && !loading) { time = value } }
    fun updateVenueName(value: String) { if (!saving && !loading) { venueName = value } }
    fun updateAddress(value: String) { if (!saving && !loading) { address = value } }
    fun updateDescription(value: String) { if (!saving && !loading) { description = value } }
    fun updatePrice(value: String) { if (!saving && !loading) { price = value } }

    fun choosePoster(read: suspend () -> ByteArray) {
        if (saving || loading || disposed || saveOutcomeUnknown) return
        photoOperation?.cancel()
        // The generation is captured but not bumped, so picking an image does not make a running
        // load or save stale, while a later `load` or `close` does make this read stale.
        val version = generation
        photoOperation = scope.launch {
            imageLoading = true
            error = null
            try {
                val bytes = read()
                ensureActive()
                // An empty read fails here and shows the "cannot open image" message instead of
                // storing an empty poster.
                check(bytes.isNotEmpty())
                if (disposed || generation != version) return@launch
                selectedPoster = bytes
                // Clearing the cached upload forces the next save to upload the newly chosen
                // bytes.
                uploadedPoster = null
                saveOutcomeUnknown = false
            } catch (failed: CancellationException) {
                throw failed
            } catch (_: Exception) {
                ensureActive()
                if (!disposed && generation == version) {
                    error = "Не удалось открыть изображение. Выберите другой файл."
                }
            } finally {
                if (!disposed && generation == version) imageLoading = false
            }
        }
    }

    fun revertPoster() {
        // Reverting is refused while an image read is in flight, so that read cannot finish
        // afterwards and bring back a poster the user has just dropped.
        if (saving || imageLoading || saveOutcomeUnknown) return
        photoOperation?.cancel()
        selectedPoster = null
        uploadedPoster = null
        error = null
    }

    fun save() {
        val current = snapshot
        if (current == null || !canSave || disposed || source.id != current.event.id) return
        // `buildDraft` throws on an empty title or an unparseable date, time or price; every such
        // case shows the same validation message and starts no coroutine.
        val draft = runCatching { buildDraft(current.event) }.getOrNull()
        if (draft == null) {
            error = "Проверьте дату, время и стоимость."
            return
        }
        // Save does not bump the generation, so only `load`, `seed` or `close` can make its result
        // stale.
        val version = generation
        operation?.cancel()
        activeRequest?.cancel()
        operation = scope.launch {
            var request: AndroidHttpCancellation? = null
            var updateStarted = false
            saving = true
            error = null
            saveOutcomeUnknown = false
            try {
                // When an earlier attempt uploaded the poster but the update failed, the cached
                // upload is reused and only the update is retried.
                var uploaded = uploadedPoster
                if (selectedPoster != null && uploaded == null) {
                    val upload = AndroidHttpCancellation()
                    request = upload
                    activeRequest = upload
                    uploaded = repository.uploadPoster(source.clubId, requireNotNull(selectedPoster), upload)
                    ensureActive()
                    if (disposed || generation != version) return@launch
                    uploadedPoster = uploaded
                }
                request?.cancel(); activeRequest = null
                val update = AndroidHttpCancellation()
                request = update; activeRequest = update
                // From here on the server may have applied the change even if no response arrives,
                // which the error handling below depends on.
                updateStarted = true
                val updated = repository.update(
                    eventId = source.id,
                    clubId = source.clubId,
                    expectedUpdatedAt = current.event.updatedAt,
                    original = current.event,
                    draft = draft,
                    poster = uploaded,
                    posterExpectedUpdatedAt = current.poster.updatedAt,
                    cancellation = update,
                )
                ensureActive()
                if (disposed || generation != version) return@launch
                check(updated.id == source.id &&
                    updated.clubId.equals(source.clubId, ignoreCase = true))
                check(updated.status in setOf("scheduled", "draft"))
                // The reload reuses the update's cancellation handle, and its failure is
                // swallowed: the save has already succeeded, so the `updated` event serves as the
                // fallback.
                val reloaded = runCatching { repository.load(source.id, source.clubId, update) }.getOrNull()
                ensureActive()
                val event = reloaded?.event ?: updated
                // A blank poster URL from the server falls back first to the URL just uploaded,
                // then to the poster shown before the save.
                val posterUrl = event.posterUrl.ifBlank { uploaded?.posterUrl ?: current.poster.posterUrl }
                val inlinePoster = event.copy(posterUrl = posterUrl)
                val nextUpcoming = inlinePoster.asUpcomingEvent(source)
                val nextPoster = reloaded?.poster ?: current.poster.copy(
                    posterUrl = posterUrl,
                    updatedAt = inlinePoster.updatedAt,
                )
                // The snapshot is replaced and the sent poster choice is cleared, while the text
                // fields keep the user's values, so `hasDraft` now compares them against the saved
                // state.
                snapshot = AndroidEventAnnouncementEditSnapshot(event = inlinePoster, poster = nextPoster)
                selectedPoster = null
                uploadedPoster = null
                onSaved(nextUpcoming)
            } catch (failed: CancellationException) {
                throw failed
            } catch (failed: Exception) {
                ensureActive()
                if (disposed || generation != version) return@launch
                val httpError = failed as? VelviLinHttpError
                // A conflict is recognised by either the 409 status or the server's error code, so
                // a conflict reported with a different status is still caught.
                val conflict = httpError?.statusCode == 409 ||
                    httpError?.errorCode == "event_edit_conflict"
                when {
                    conflict -> {
                        saveOutcomeUnknown = true
                        error = "Вечер уже изменён. Черновик оставлен на экране; обновите вечер и откройте редактор снова."
                    }
                    // A non-HTTP failure after the update was sent leaves it unknown whether the
                    // change was applied. Blocking further saves avoids sending the same edit
                    // twice.
                    updateStarted && httpError == null -> {
                        saveOutcomeUnknown = true
                        error = "Не удалось подтвердить сохранение. Черновик сохранён на экране; обновите вечер перед повторной отправкой."
                    }
                    // A 403 during save, unlike during load, does not set `accessDenied`, so the
                    // user can still retry.
                    httpError?.statusCode == 403 -> {
                        error = "Нет прав на изменение этого вечера. Черновик сохранён на экране."
                    }
                    else -> error = "Не удалось сохранить изменения. Черновик оставлен на экране; проверьте соединение."
                }
            } finally {
                if (activeRequest === request) activeRequest = null
                // Only the current generation clears `saving`, so after `close` or a newer load
                // the flag is left to its new owner.
                if (!disposed && generation == version) saving = false
            }
        }
    }

    /**
     * After this call every coroutine finds `disposed` set or a changed generation, so no state is
     * written after the screen goes away.
     */
    fun close() {
        disposed = true
        generation += 1
        operation?.cancel()
        photoOperation?.cancel()
        activeRequest?.cancel()
        operation = null
        photoOperation = null
        activeRequest = null
    }

    private fun buildDraft(event: AndroidEditableEvent): AndroidEventAnnouncementEditDraft {
        require(title.trim().isNotEmpty())
        // The date is parsed as ISO `yyyy-MM-dd` and the time as `HH:mm` or longer. Both are read
        // as wall-clock time in the event's own timezone, not the device's, and the result is sent
        // as a UTC instant string.
        val scheduledAt = LocalDate.parse(date)
            .atTime(LocalTime.parse(time))
            .atZone(ZoneId.of(event.timezone))
            .toInstant()
            .toString()
        val cents = parseEventAnnouncementPriceCents(price)
        return AndroidEventAnnouncementEditDraft(
            title = title.trim(),
            scheduledAt = scheduledAt,
            venueName = venueName.trim(),
            address = address.trim(),
            description = description.trim(),
            gamePriceOverrideCents = cents,
            priceChanged = cents != event.gamePriceOverrideCents,
        )
    }

    /**
     * The comparison works at minute precision in the event's timezone, so seconds in the stored
     * time never count as a change; any parse failure counts as changed.
     */
    private fun dateTimeChanged(event: AndroidEditableEvent): Boolean {
        return runCatching {
            val initial = eventAnnouncementLocalDateTime(event.scheduledAt, event.timezone)
            val nextDate = LocalDate.parse(date)
            val nextTime = LocalTime.parse(time).format(DateTimeFormatter.ofPattern("HH:mm"))
            val currentTime = initial.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
            nextDate != initial.toLocalDate() || nextTime != currentTime
        }.getOrDefault(true)
    }

    /**
     * Whole units come first, with a comma and two-digit cents only when cents are non-zero. For
     * example, 12345 gives "123,45", 1205 gives "12,05", 500 gives "5", and null gives "".
     */
    private fun formatCents(cents: Long?): String =
        cents?.let { "${it / 100}${if (it % 100L != 0L) "," + (it % 100L).toString().padStart(2, '0') else ""}" }.orEmpty()

    /**
     * Overwrites every editable field and drops any chosen or uploaded poster, so this call
     * discards an unsaved draft; it also clears the outcome-unknown block.
     */
    private fun applySnapshot(loaded: AndroidEventAnnouncementEditSnapshot) {
        snapshot = loaded
        title = loaded.event.title
        val local = eventAnnouncementLocalDateTime(loaded.event.scheduledAt, loaded.event.timezone)
        date = local.toLocalDate().toString()
        // `Locale.ROOT` keeps the digits ASCII so that `LocalTime.parse` in `buildDraft` can read
        // the field back.
        time = local.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
        venueName = loaded.event.venueName
        address = loaded.event.address
        description = loaded.event.description
        price = formatCents(loaded.event.gamePriceOverrideCents)
        selectedPoster = null
        uploadedPoster = null
        saveOutcomeUnknown = false
    }
}
