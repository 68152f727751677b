/*
 * Holds an event form's editable fields as Compose snapshot state and runs every network step
 * through the repository on the given scope. load() fills configuration once and seeds venue,
 * city, destinations and schedule from it. The user then edits fields, builds a roster and picks a
 * poster mode, while derived getters such as publicationHint and citySelectionError report what
 * blocks publishing. create() turns the fields into a ComposerDraft, uploads a poster at most
 * once, and stages the draft in an EventComposerSession, so a lost response can be resent with the
 * same payload. Long-running steps keep their Job in operation, searchOperation or
 * posterPreviewOperation, so a newer call or close() can cancel them.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidEventComposerRepository
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.ComposerConfiguration
import app.velvilin.android.network.ComposerDestination
import app.velvilin.android.network.ComposerDraft
import app.velvilin.android.network.ComposerReceipt
import app.velvilin.android.network.ComposerRecurrence
import app.velvilin.android.network.ComposerRosterRequest
import app.velvilin.android.network.ComposerSeries
import app.velvilin.android.network.EventPosterRenderDetails
import app.velvilin.android.network.EventPublicationCityPolicy
import app.velvilin.android.network.EventPublicationCitySelection
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.client.composer.ComposerRequest
import app.velvilin.client.composer.EventComposerPolicy
import app.velvilin.client.composer.EventComposerSession
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * accountOwner defaults to clubId and only feeds the session key that create() builds. now is read
 * for default times, validation and the start of a series, so a fixed clock makes these results
 * repeatable.
 */
class AndroidEventComposerModel(
    private val clubId: String,
    private val repository: AndroidEventComposerRepository,
    private val scope: CoroutineScope,
    private val accountOwner: String = clubId,
    private val now: () -> Instant = { Instant.now() },
) {
    // Stays null until load() succeeds. load() uses it as its guard against reloading, and draft()
    // treats null as unable to publish.
    var configuration by mutableStateOf<ComposerConfiguration?>(null)
        private set

    var title by mutableStateOf("Вечер игр")
    // Kept as ISO text, and every reader parses it with LocalDate.parse. Text that does not parse
    // makes posterDetails and draft throw, and their callers catch that.
    var date by mutableStateOf(LocalDate.now().plusDays(1).toString())
    var time by mutableStateOf("19:00")
    var venue by mutableStateOf("")
    var address by mutableStateOf("")
    var description by mutableStateOf("")
    // Kept as text: maximumPlayerCount falls back to one table when it does not parse, while
    // draft() calls toInt() and lets a failure reach create()'s catch.
    var tables by mutableStateOf("1")
    var registration by mutableStateOf(true)
    var sendInvites by mutableStateOf(false)
    var schedulePublication by mutableStateOf(false)
    var repeatWeekly by mutableStateOf(false)
        private set

    // Turning a series on clears what a series cannot carry: the roster, invites, scheduled
    // publication and the dynamic poster, which falls back to the club poster. The first time, the
    // weekday of the current date, when it parses, is preselected; a Friday gives 5, since
    // DayOfWeek.value runs from Monday = 1 to Sunday = 7. Turning it off leaves the chosen weekdays
    // as they are.
    fun changeRepeatWeekly(enabled: Boolean) {
        repeatWeekly = enabled
        if (enabled) {
            if (repeatWeekdays.isEmpty()) {
                runCatching { LocalDate.parse(date) }.getOrNull()?.let { repeatWeekdays = setOf(it.dayOfWeek.value) }
            }
            roster = emptyList()
            sendInvites = false
            schedulePublication = false
            if (posterMode == "dynamic") posterMode = "club"
        }
    }

    // Adds the day when it is absent and removes it when present, using the same DayOfWeek
    // numbering as changeRepeatWeekly.
    fun toggleRepeatWeekday(day: Int) {
        repeatWeekdays = if (day in repeatWeekdays) repeatWeekdays - day else repeatWeekdays + day
    }
    var repeatWeekdays by mutableStateOf<Set<Int>>(emptySet())
        private set
    // Number of days between announcement and evening. With 0, publicationHint compares
    // recurrenceAnnouncementTime with time as strings; zero-padded HH:mm text sorts like time, so
    // "18:00" comes before "19:00".
    var announcementLeadDays by mutableStateOf(1)
    var recurrenceAnnouncementTime by mutableStateOf("18:00")
    // An hour from now, rounded up to the whole minute.
    private val defaultPublicationAt = Instant.ofEpochSecond((now().epochSecond + 3_659).floorDiv(60) * 60)
        .atZone(ZoneId.of("Europe/Moscow"))
    // Both defaults come from defaultPublicationAt in Moscow wall time. If now is 10:00:01, the
    // default is 11:01; if now is exactly 10:00:00, the default is 11:00.
    var publicationDate by mutableStateOf(defaultPublicationAt.toLocalDate().toString())
    var publicationTime by mutableStateOf(
        defaultPublicationAt.format(DateTimeFormatter.ofPattern("HH:mm")),
    )
    // Ids of the chosen publication destinations. It is written only with the results of
    // city-policy calls in load, selectCity and toggleDestination, so it always moves together
    // with selectedCity.
    var destinations by mutableStateOf<Set<String>>(emptySet())
        private set

    var selectedCity by mutableStateOf<String?>(null)
        private set

    val cityOptions: List<String>
        get() = EventPublicationCityPolicy.cities(configuration?.destinations.orEmpty())

    // This getter and unassignedDestinations call visible with the same inputs and take opposite
    // halves of the pair it returns. The pair is recomputed on every read.
    val cityDestinations: List<ComposerDestination>
        get() = EventPublicationCityPolicy.visible(
            configuration?.destinations.orEmpty(),
            selectedCity,
        ).first

    val unassignedDestinations: List<ComposerDestination>
        get() = EventPublicationCityPolicy.visible(
            configuration?.destinations.orEmpty(),
            selectedCity,
        ).second

    val requiresCityChoice: Boolean
        get() = EventPublicationCityPolicy.requiresChoice(configuration?.destinations.orEmpty())

    // When no cities are offered the check passes outright, so citySelectionError cannot fire for
    // a missing connection.
    val selectedCityHasAvailableConnections: Boolean
        get() = cityOptions.isEmpty() ||
            EventPublicationCityPolicy.hasAvailableConnections(
                selectedCity,
                configuration?.destinations.orEmpty(),
            )

    // Only raised once a destination is selected. It fires when a city is required but none is
    // chosen, or when the chosen city has no available connection. && binds tighter than ||, so
    // these are two separate alternatives.
    val citySelectionError: Boolean
        get() = destinations.isNotEmpty() &&
            (requiresCityChoice && selectedCity == null ||
                selectedCity != null && !selectedCityHasAvailableConnections)
    var useClubText by mutableStateOf(true)
    var text by mutableStateOf("")
    // Holds "club", "custom" or "dynamic". Only setPoster, choosePhoto and changeRepeatWeekly
    // change it.
    var posterMode by mutableStateOf("club")
        private set
    // The user's own picture. setPoster drops it when leaving custom mode, and create() uploads it
    // when the draft keeps a custom poster.
    var photo by mutableStateOf<ByteArray?>(null)
        private set
    // The image shown in the form: either the custom photo or the last dynamic render that was
    // accepted.
    var posterPreview by mutableStateOf<ByteArray?>(null)
        private set
    var posterLoading by mutableStateOf(false)
        private set
    var posterError by mutableStateOf<String?>(null)
        private set
    // previewDynamicPoster and create both pass their render call to this owner, keyed by the
    // poster details. It is invalidated whenever the image source changes and when the model
    // closes.
    private val posterOwner = AndroidEventPosterPreviewOwner()
    private var posterPreviewOperation: Job? = null
    // The details the current dynamic preview was rendered from. posterPreviewStale compares them
    // with the current fields.
    private var posterPreviewDetails: EventPosterRenderDetails? = null
    // Key of the poster already uploaded for this form, which lets a retried create() skip the
    // upload. uploadedKeyDetails ties a dynamic upload to the details it was rendered from, so a
    // change of title, time or venue forces a new upload.
    private var uploadedKey: String? = null
    private var uploadedKeyDetails: EventPosterRenderDetails? = null
    var roster by mutableStateOf<List<ComposerRosterEntry>>(emptyList())
        private set
    // Ten seats per table, with at least one table: "3" gives 30, while "0" or "x" gives 10.
    val maximumPlayerCount: Int
        get() = maxOf(1, tables.toIntOrNull() ?: 1) * 10
    var playerQuery by mutableStateOf("")
    // A guest name must be 1 to 80 characters after trimming, the same bound addGuest enforces
    // with its error message.
    val guestNameValid: Boolean get() = playerQuery.trim().length in 1..80
    var playerResults by mutableStateOf<List<AndroidJudgePlayerSuggestion>>(emptyList())
        private set
    var playerSearchError by mutableStateOf<String?>(null)
        private set

    // Set once a create() is confirmed. create() then refuses any further call.
    var receipt by mutableStateOf<ComposerReceipt?>(null)
        private set
    var activeSeries by mutableStateOf<List<ComposerSeries>>(emptyList())
        private set
    var stoppingSeriesId by mutableStateOf<String?>(null)
        private set
    var seriesError by mutableStateOf<String?>(null)
        private set
    var seriesNotice by mutableStateOf<String?>(null)
        private set
    var changingSeriesPosterId by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var pending by mutableStateOf(false)
        private set
    // False while a busy operation runs, and it also follows the session's own editing flag.
    // Roster, poster, city and destination edits all check it.
    val editing: Boolean get() = !busy && submissions.editing
    private var searchOperation: Job? = null
    private var operation: Job? = null
    // create() stages the draft here and reads it back through pendingPayload. While a draft is
    // pending, a retry resends that staged draft instead of building a new one from the fields.
    private val submissions = EventComposerSession<ComposerDraft>()
    private val pendingDraft: ComposerDraft? get() = submissions.pendingPayload

    val inviteAvailable: Boolean
        get() = configuration?.pushInvitesEnabled == true && registration

    // True when any selected destination needs a photo according to
    // EventComposerPolicy.needsPhoto. Without such a destination, draft() forces the club poster
    // and drops the custom caption.
    val hasPhotoPost: Boolean
        get() = configuration?.destinations.orEmpty()
            .any { it.id in destinations && EventComposerPolicy.needsPhoto(it.provider, it.targetKind) }
    val canSchedulePublication: Boolean
        get() = configuration?.supportsScheduledPublication == true && destinations.isNotEmpty()

    // Reads the publication fields as Moscow wall time. Text that does not parse gives null
    // instead of throwing.
    private fun scheduledPublicationInstant(): Instant? = runCatching {
        java.time.LocalDateTime.of(
            LocalDate.parse(publicationDate),
            java.time.LocalTime.parse(publicationTime),
        ).atZone(ZoneId.of("Europe/Moscow")).toInstant()
    }.getOrNull()

    // Returns the first problem in a fixed order: series checks, then the registration rule, then
    // publicationTimeHint. null means publishing may go ahead, and draft() requires that.
    val publicationHint: String? get() {
        if (repeatWeekly && repeatWeekdays.isEmpty()) return "Выберите дни недели для серии."
        if (repeatWeekly && announcementLeadDays == 0 && recurrenceAnnouncementTime >= time) {
            return "Анонс должен выйти до начала вечера."
        }
        if (repeatWeekly && posterMode == "dynamic") {
            return "Для серии выберите общую афишу клуба, свою картинку или анонс без картинки."
        }
        if (destinations.isNotEmpty() && !registration) {
            return "Для публикации откройте запись на вечер."
        }
        return publicationTimeHint
    }

    // Applies only to one-off events with scheduling switched on and allowed. Publication time is
    // read in Moscow time and the event time in the device zone. An event time that does not parse
    // skips the ordering check and returns null.
    val publicationTimeHint: String? get() {
        if (repeatWeekly || !schedulePublication || !canSchedulePublication) return null
        val publication = scheduledPublicationInstant() ?: return "Выберите дату и время анонса."
        if (!publication.isAfter(now())) return "Время анонса должно быть в будущем."
        val event = runCatching {
            java.time.LocalDateTime.of(
                LocalDate.parse(date),
                java.time.LocalTime.parse(time),
            ).atZone(ZoneId.systemDefault()).toInstant()
        }.getOrNull() ?: return null
        return if (publication.isBefore(event)) null else "Анонс должен выйти до начала вечера."
    }
    val canUseDynamicPoster: Boolean get() = !configuration?.dynamicPosterUrl.isNullOrBlank()
    // True only when the latest event picked by AndroidEventComposerPolicy has registrations,
    // which follows the same early returns as repeatLatestRoster.
    val hasReusableRoster: Boolean get() {
        val event = configuration?.let(AndroidEventComposerPolicy::latestEvent) ?: return false
        return event.registrations.isNotEmpty()
    }
    // True when a dynamic preview exists and the current fields no longer match the details it was
    // rendered from. Fields that do not parse also count as changed, since the failed build yields
    // null. A custom photo sets posterPreviewDetails to null, so a photo never reports stale.
    val posterPreviewStale: Boolean get() = posterMode == "dynamic" &&
        posterPreview != null && posterPreviewDetails?.let {
            runCatching { posterDetails() }.getOrNull() != it
        } == true

    // Runs once per successful load. It is ignored while busy or after configuration arrived, so
    // after a failure it can be called again.
    fun load() {
        if (busy || configuration != null) return
        operation = scope.launch {
            busy = true
            error = null
            try {
                val loaded = repository.configuration(clubId)
                // Checks for cancellation before writing any field, so a load cancelled during the
                // request leaves the form untouched.
                currentCoroutineContext().ensureActive()
                configuration = loaded
                // A failing series request gives an empty list instead of failing the whole load.
                activeSeries = runCatching { repository.series(clubId) }.getOrDefault(emptyList())
                venue = loaded.venue
                address = loaded.address
                // City and destinations are set together from one policy result, so they start out
                // consistent.
                EventPublicationCityPolicy.initial(loaded.destinations, loaded.preferredCity).let {
                    selectedCity = it.city
                    destinations = it.connectionIds
                }
                // When there is a previous event, the table count, registration and schedule are
                // taken from it. Invites start switched on only if registration is open and the
                // club enables automatic push invites on create.
                AndroidEventComposerPolicy.latestEvent(loaded)?.let { event ->
                    tables = event.tables.coerceAtLeast(1).toString()
                    registration = event.registration
                    sendInvites = event.registration && loaded.pushInvitesEnabled && loaded.pushAutoInviteOnCreate
                    AndroidEventComposerPolicy.defaultSchedule(loaded, now()).let { scheduled ->
                        date = scheduled.toLocalDate().toString()
                        time = scheduled.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
                    }
                } ?: run {
                    sendInvites = loaded.pushInvitesEnabled && loaded.pushAutoInviteOnCreate
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Checks for cancellation again, so a cancelled load does not show an error.
                currentCoroutineContext().ensureActive()
                error = "Не удалось загрузить настройки клуба. Попробуйте ещё раз."
            } finally {
                busy = false
            }
        }
    }

    // Handles one series at a time. stoppingSeriesId marks the series being stopped and is cleared
    // in finally whatever the outcome. Its job is not stored in operation.
    fun stopSeries(series: ComposerSeries) {
        if (stoppingSeriesId != null) return
        scope.launch {
            stoppingSeriesId = series.id
            seriesError = null
            try {
                repository.stopSeries(clubId, series.id)
                currentCoroutineContext().ensureActive()
                activeSeries = activeSeries.filterNot { it.id == series.id }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                seriesError = "Не удалось остановить серию. Попробуйте ещё раз."
            } finally {
                stoppingSeriesId = null
            }
        }
    }

    // Loads the image, uploads it, then points the series at the returned key; the series call
    // needs that key, which fixes the order. The local entry is patched to custom mode, with an
    // asset path built from the key, instead of reloading the list.
    fun changeSeriesPoster(series: ComposerSeries, load: suspend () -> ByteArray) {
        val message = "Не удалось обновить афишу серии. Попробуйте ещё раз."
        if (busy || changingSeriesPosterId != null || stoppingSeriesId != null) return
        operation = scope.launch {
            changingSeriesPosterId = series.id
            busy = true
            seriesError = null
            seriesNotice = null
            try {
                val data = load()
                currentCoroutineContext().ensureActive()
                val key = repository.upload(clubId, data)
                currentCoroutineContext().ensureActive()
                val result = repository.changeSeriesPoster(clubId, series, key)
                currentCoroutineContext().ensureActive()
                activeSeries = activeSeries.map { item ->
                    if (item.id == series.id) item.copy(
                        posterKey = key,
                        posterUrl = "/assets/club-announcements/$key/poster.jpg",
                        updatedAt = result.updatedAt,
                        posterMode = "custom",
                    ) else item
                }
                seriesNotice = "Афиша следующих вечеров обновлена. Отдельных исключений сохранено: " +
                    "${result.preservedExceptions}."
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: VelviLinHttpError) {
                // A 409 status gets its own message asking the user to reopen the form. Every
                // other failure shares the generic message.
                seriesError = if (cause.statusCode == 409) {
                    "Серия изменилась. Откройте форму заново и повторите."
                } else {
                    message
                }
            } catch (_: Exception) {
                seriesError = message
            } finally {
                changingSeriesPosterId = null
                busy = false
            }
        }
    }

    // Debounced search: each call cancels the previous job and waits 180 ms, so fast typing sends
    // only the last query. Queries shorter than two characters clear the results without a
    // request.
    fun searchPlayers() {
        searchOperation?.cancel()
        val queued = playerQuery.trim()
        if (queued.length < 2) {
            playerResults = emptyList()
            playerSearchError = null
            return
        }
        playerResults = emptyList()
        searchOperation = scope.launch {
            try {
                delay(180)
                // Ids of players already on the roster go along with the query and the club name.
                val loaded = repository.searchPlayers(
                    queued,
                    configuration?.clubName.orEmpty(),
                    roster.mapNotNull { it.playerId }.toSet(),
                )
                currentCoroutineContext().ensureActive()
                // Throws away results if the field changed in the meantime without a new search,
                // for example after addPlayer cleared it.
                if (playerQuery.trim() != queued) return@launch
                playerResults = loaded
                playerSearchError = null
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive()
                playerResults = emptyList()
                playerSearchError = "Не удалось найти игроков. Проверьте соединение."
            }
        }
    }

    // Refuses when editing is frozen, the roster is full, or the player is already listed by id.
    // On success it clears the query, the results and any pending search.
    fun addPlayer(player: AndroidJudgePlayerSuggestion) {
        if (!editing || roster.size >= maximumPlayerCount) return
        if (roster.any { it.playerId == player.id }) return
        roster = roster + ComposerRosterEntry(player.id, player.nickname, false)
        playerQuery = ""
        playerResults = emptyList()
        searchOperation?.cancel()
    }

    // The length check comes first, so an overlong name shows an error even when editing is
    // frozen. All later refusals are silent.
    fun addGuest() {
        val name = playerQuery.trim()
        if (name.length > 80) {
            playerSearchError = "Имя гостя должно содержать не более 80 символов."
            return
        }
        if (!editing || name.isEmpty() || roster.size >= maximumPlayerCount) return
        // A guest is refused when its normalized name matches a search result, a club player's
        // preferred nickname or a roster entry. Known players can then only be added by id through
        // addPlayer.
        if (playerResults.any { AndroidEventComposerPolicy.normalize(it.nickname) == AndroidEventComposerPolicy.normalize(name) }) return
        if (configuration?.players.orEmpty().any { it.preferredNickname?.let(AndroidEventComposerPolicy::normalize) == AndroidEventComposerPolicy.normalize(name) }) return
        if (roster.any { AndroidEventComposerPolicy.normalize(it.nickname) == AndroidEventComposerPolicy.normalize(name) }) return
        roster = roster + ComposerRosterEntry(null, name, true)
        playerQuery = ""
        playerResults = emptyList()
        searchOperation?.cancel()
    }

    // Ignores an index outside the roster and copies the list, so Compose sees a new value.
    fun removePlayer(index: Int) {
        if (!editing || index !in roster.indices) return
        roster = roster.toMutableList().apply { removeAt(index) }
    }

    // Replaces the roster, rather than appending to it, with one rebuilt from the latest event's
    // registrations, capped at maximumPlayerCount.
    fun repeatLatestRoster() {
        val loaded = configuration ?: return
        val latest = AndroidEventComposerPolicy.latestEvent(loaded) ?: return
        if (!editing) return
        roster = AndroidEventComposerPolicy.reuseRoster(latest, loaded.players, maximumPlayerCount)
    }

    // Throws when date or time do not parse; callers wrap it in runCatching, or, in create(), let
    // the catch report it. Equality of these details decides posterPreviewStale, whether a
    // finished render is kept, and whether an uploaded key is reused.
    private fun posterDetails(): EventPosterRenderDetails = EventPosterRenderDetails(
        title = title.trim(),
        scheduledAt = java.time.LocalDateTime.of(
            LocalDate.parse(date),
            java.time.LocalTime.parse(time),
        ).atZone(ZoneId.systemDefault()).toInstant(),
        timezone = "Europe/Moscow",
        venueName = venue.trim(),
        address = address.trim(),
        priceCents = configuration?.gameEveningPriceCents,
        currency = configuration?.gameEveningCurrency ?: "RUB",
    )

    // Dynamic mode is refused unless the club has a dynamic poster URL. Switching to a different
    // mode cancels any render and drops the preview and the uploaded key, so the next create()
    // uploads again; choosing the same mode keeps them. Any mode other than custom discards the
    // photo.
    fun setPoster(mode: String) {
        if (!editing) return
        if (mode == "dynamic" && !canUseDynamicPoster) return
        if (posterMode != mode) {
            posterPreviewOperation?.cancel()
            posterOwner.invalidate()
            posterPreview = null
            posterPreviewDetails = null
            posterError = null
            uploadedKey = null
            uploadedKeyDetails = null
        }
        posterMode = mode
        if (mode != "custom") photo = null
    }

    // Cancels any running operation, then loads the bytes. Poster state is replaced only after a
    // successful load, so a failed or cancelled pick keeps the earlier poster.
    fun choosePhoto(load: suspend () -> ByteArray) {
        if (!editing) return
        operation?.cancel()
        operation = scope.launch {
            busy = true
            error = null
            try {
                val data = load()
                currentCoroutineContext().ensureActive()
                posterPreviewOperation?.cancel()
                posterOwner.invalidate()
                photo = data
                posterPreview = data
                posterPreviewDetails = null
                uploadedKey = null
                uploadedKeyDetails = null
                posterMode = "custom"
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive()
                error = "Не удалось открыть картинку. Выберите другую."
            } finally {
                busy = false
            }
        }
    }

    // Builds the details before launching, so a date or time that does not parse shows its error
    // at once.
    fun previewDynamicPoster() {
        if (!editing || posterMode != "dynamic" || !canUseDynamicPoster) return
        val details = runCatching { posterDetails() }.getOrNull() ?: run {
            posterError = "Проверьте дату и время."
            return
        }
        posterPreviewOperation?.cancel()
        posterPreviewOperation = scope.launch {
            posterLoading = true
            posterError = null
            try {
                val preview = posterOwner.render(details) { repository.renderPoster(clubId, details) }
                currentCoroutineContext().ensureActive()
                // The render is kept only if the fields and the mode have not changed since the
                // request, so an edit made during rendering discards the outdated image.
                if (posterDetails() == details && posterMode == "dynamic") {
                    posterPreview = preview
                    posterPreviewDetails = details
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive()
                posterPreview = null
                posterError = "Не удалось обновить афишу. Попробуйте ещё раз или выберите другой вариант."
            } finally {
                // A newer preview request owns the loading flag.
                if (posterPreviewOperation == currentCoroutineContext()[Job]) posterLoading = false
            }
        }
    }

    fun toggle(id: String) {
        toggleDestination(id)
    }

    // The city policy returns the new city and destinations together, and both are written from
    // that one result.
    fun selectCity(city: String?) {
        if (!editing) return
        EventPublicationCityPolicy.selectCity(
            city,
            configuration?.destinations.orEmpty(),
            EventPublicationCitySelection(selectedCity, destinations),
        ).let {
            selectedCity = it.city
            destinations = it.connectionIds
        }
    }

    fun toggleDestination(id: String) {
        if (!editing) return
        EventPublicationCityPolicy.toggle(
            id,
            configuration?.destinations.orEmpty(),
            EventPublicationCitySelection(selectedCity, destinations),
        ).let { destinations = it.connectionIds }
    }

    // Throws through require when hints, the schedule, destinations, caption or
    // EventComposerPolicy.validDraft reject the fields. create() turns any throw into its generic
    // message.
    private fun draft(): ComposerDraft {
        val startsAt = java.time.LocalDateTime.of(
            LocalDate.parse(date),
            java.time.LocalTime.parse(time),
        ).atZone(ZoneId.systemDefault()).toInstant()
        // A series never carries a publication time. A schedule that is on but does not parse
        // leaves null, which the require below rejects.
        val publicationAt = if (!repeatWeekly && schedulePublication && canSchedulePublication) {
            scheduledPublicationInstant()
        } else {
            null
        }
        require(
            publicationHint == null &&
                !(schedulePublication && canSchedulePublication && publicationAt == null),
        )
        // Every selected id must still exist in the configuration and be available. An empty
        // selection passes.
        val audiencesReady = destinations.all { id ->
            configuration?.destinations.orEmpty().any { it.id == id && it.available }
        }
        val captionReady = EventComposerPolicy.captionValid(
            needsPhoto = hasPhotoPost,
            useClubText = useClubText,
            text = text,
        ) && audiencesReady && !citySelectionError
        require(
            EventComposerPolicy.validDraft(
                title = title,
                description = description,
                venue = venue,
                address = address,
                scheduledSeconds = startsAt.epochSecond.toDouble(),
                nowSeconds = now().epochSecond.toDouble(),
                tables = tables.toInt(),
                rosterCount = roster.size,
                priceValid = true,
                ready = configuration != null,
                canCreate = true,
                publicationValid = captionReady,
            ),
        )
        // With no photo-needing destination the poster falls back to club mode, whatever mode is
        // chosen.
        val draftPosterMode = if (hasPhotoPost) posterMode else "club"
        val draft = ComposerDraft(
            clubId = clubId,
            title = title,
            scheduledAt = startsAt,
            venue = venue,
            address = address,
            description = description,
            tables = tables.toInt(),
            registration = registration,
            destinations = destinations,
            posterMode = draftPosterMode,
            text = if (hasPhotoPost && !useClubText) text.trim() else null,
            posterKey = null,
            gamePriceCurrency = configuration?.gameEveningCurrency ?: "RUB",
            initialRoster = if (repeatWeekly) emptyList() else roster.map { ComposerRosterRequest(it.playerId, it.nickname) },
            inviteOnCreate = !repeatWeekly && inviteAvailable && sendInvites,
            city = selectedCity,
            publicationPublishAt = publicationAt,
        )
        // A series reuses requestId as its recurrence id and starts from today's date in Moscow
        // time. Weekdays are sorted, so {5, 1} is sent as [1, 5].
        if (!repeatWeekly) return draft
        return draft.copy(
            recurrence = ComposerRecurrence(
                requestId = draft.requestId,
                startsOn = now().atZone(ZoneId.of("Europe/Moscow")).toLocalDate().toString(),
                weekdays = repeatWeekdays.sorted(),
                startTime = time,
                announcementLeadDays = announcementLeadDays,
                announcementTime = recurrenceAnnouncementTime,
            ),
        )
    }

    // The guards below apply only to a fresh submit. When the session holds a pending draft, the
    // staged payload is resent as it is and the hints are skipped.
    fun create() {
        if (busy || receipt != null) return
        if (pendingDraft == null && citySelectionError) {
            error = "Выберите город вечера перед публикацией."
            return
        }
        if (pendingDraft == null) publicationHint?.let {
            error = it
            return
        }
        val queued = pendingDraft ?: runCatching { draft() }.getOrElse {
            error = "Проверьте название, будущую дату, время и количество столов."
            return
        }
        // A null ticket from the session ends the call before any state changes.
        val ticket = submissions.begin("$accountOwner/$clubId") ?: return
        // Stops a running preview and clears its loading flag here, then cancels any other
        // operation before this one takes over.
        posterPreviewOperation?.cancel()
        posterLoading = false
        operation?.cancel()
        operation = scope.launch {
            busy = true
            error = null
            try {
                var preparedData = photo
                var preparedDetails: EventPosterRenderDetails? = null
                // A dynamic poster is obtained from posterOwner for the current details and shown
                // as the preview. An uploaded key that belongs to other details is discarded, so
                // the upload runs again.
                if (queued.posterMode == "dynamic") {
                    val details = posterDetails()
                    preparedDetails = details
                    preparedData = posterOwner.preparedData(details) { repository.renderPoster(clubId, details) }
                    posterPreview = preparedData
                    posterPreviewDetails = details
                    if (uploadedKeyDetails != details) {
                        uploadedKey = null
                        uploadedKeyDetails = null
                    }
                }
                if (queued.posterMode == "custom" || queued.posterMode == "dynamic") {
                    // Uploads at most once per prepared image. A retry with uploadedKey already
                    // set skips the upload.
                    if (queued.posterKey == null && uploadedKey == null) {
                        val key = repository.upload(clubId, requireNotNull(preparedData))
                        currentCoroutineContext().ensureActive()
                        uploadedKey = key
                        uploadedKeyDetails = preparedDetails
                    }
                }
                // Dynamic posters are sent as custom with the uploaded key. Club mode passes
                // through unchanged.
                val request = when (queued.posterMode) {
                    "dynamic" -> queued.copy(posterMode = "custom", posterKey = uploadedKey)
                    "custom" -> queued.copy(posterKey = uploadedKey)
                    else -> queued
                }
                // The request is staged before it is sent, so after a failed send the payload
                // stays pending for the next create().
                check(submissions.stage(ticket, request.requestId, request))
                pending = submissions.pending
                val staged = requireNotNull(submissions.pendingPayload)
                val loaded = repository.create(staged)
                currentCoroutineContext().ensureActive()
                // The receipt is stored only if confirm accepts this ticket.
                if (submissions.confirm(ticket)) {
                    receipt = loaded
                    pending = submissions.pending
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                currentCoroutineContext().ensureActive()
                val failed = cause as? VelviLinHttpError
                // Failures without an HTTP status are reported as 0. When fail accepts the ticket,
                // the message depends on whether the session still holds a pending draft.
                if (submissions.fail(ticket, failed?.statusCode ?: 0)) {
                    pending = submissions.pending
                    error = if (pending) {
                        "Ответ не получен. Повторите отправку — новый вечер не продублируется."
                    } else {
                        "Не удалось подготовить афишу. Попробуйте ещё раз."
                    }
                }
            } finally {
                busy = false
            }
        }
    }

    // Fills {title}, {date}, {time} and {description} in the club template, showing the date as
    // dd.MM.yyyy when it parses and as raw text otherwise. Custom text is used as it is, and a
    // registration line follows after a blank line.
    fun preview(): String {
        val body = if (useClubText) {
            (configuration?.template ?: "")
                .replace("{title}", title)
                .replace(
                    "{date}",
                    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }
                        .getOrDefault(date),
                )
                .replace("{time}", time)
                .replace("{description}", description)
        } else {
            text
        }
        return body.trim() + if (registration) "\n\nЗапись открыта" else "\n\nЗапись закрыта"
    }

    // Cancels all three jobs, invalidates the poster owner and the session, then resets the flags
    // directly. The cancelled jobs check for cancellation before writing their results.
    fun close() {
        operation?.cancel()
        posterPreviewOperation?.cancel()
        searchOperation?.cancel()
        posterOwner.invalidate()
        submissions.cancel()
        pending = submissions.pending
        busy = false
        posterLoading = false
    }
}
