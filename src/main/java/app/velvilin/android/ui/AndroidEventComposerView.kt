/*
 * Builds an event-composer model for one club and session, then renders either the editable form
 * or, once `model.receipt` is set, a read-only summary of what was created. The composable owns
 * only UI state: which series a dialog is about, and which series the poster picker is serving.
 * Image pickers hand the chosen content to the model through `androidEventPhotoPicker` and
 * `androidEventSeriesPosterPicker`. The effects run in a fixed pattern: load once per model,
 * re-search players whenever the query or roster changes while editing, and dispose the model when
 * it leaves composition. The bottom button loads settings, creates the event, or closes the
 * screen, depending on model state.
 */
package app.velvilin.android.ui

import android.content.ContentResolver
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidEventComposerRepository
import app.velvilin.android.network.ComposerSeries
import app.velvilin.android.network.LiveAndroidEventComposerRepository
import app.velvilin.android.session.AndroidSession

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * When `repository` is null, a live repository is built from the session token, so callers and
 * tests can inject their own.
 */
@Composable
internal fun AndroidEventComposerView(
    session: AndroidSession,
    clubId: String,
    clubName: String,
    repository: AndroidEventComposerRepository? = null,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on token, club and repository, so changing any of them builds a fresh model; the
    // DisposableEffect below then disposes the old one, and LaunchedEffect(model) loads the new
    // one.
    val model = remember(session.token, clubId, repository) {
        AndroidEventComposerModel(
            clubId = clubId,
            repository = repository ?: LiveAndroidEventComposerRepository(session.token),
            scope = scope,
            accountOwner = session.userId,
        )
    }
    val contentResolver = LocalContext.current.contentResolver
    var selectedSeries by remember { mutableStateOf<ComposerSeries?>(null) }
    // Holds the series between launching the poster picker and its result, because the launcher
    // callback receives only the URI.
    var posterTargetSeries by remember { mutableStateOf<ComposerSeries?>(null) }
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let { model.choosePhoto(androidEventPhotoPicker(contentResolver, it)) }
    }
    val seriesPosterLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        val series = posterTargetSeries
        // Cleared before the null checks, so a cancelled pick (null URI) does not leave a stale
        // target for the next launch.
        posterTargetSeries = null
        if (uri != null && series != null) {
            model.changeSeriesPoster(series, androidEventSeriesPosterPicker(contentResolver, uri))
        }
    }
    LaunchedEffect(model) { model.load() }
    // Reruns whenever the query text or roster changes, but searches only while the model is in
    // editing mode.
    LaunchedEffect(model.playerQuery, model.roster) {
        if (model.editing) model.searchPlayers()
    }
    // Ties the model's lifetime to this composition; a model replaced by a new key is disposed
    // here.
    DisposableEffect(model) { onDispose { model.close() } }
    // Back presses are swallowed while a request is running or a send is pending, which matches
    // the disabled close button in the header.
    BackHandler { if (!model.busy && !model.pending) onClose() }
    // True when the IME reports a bottom inset above zero pixels; the footer uses it to drop its
    // tab-bar clearance.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    var stopConfirmSeries by remember { mutableStateOf<ComposerSeries?>(null) }
    // Poster dialog: confirming records the series as the picker's target before launching,
    // because the callback reads `posterTargetSeries` rather than the dialog's series.
    selectedSeries?.let { series ->
        AlertDialog(
            onDismissRequest = { selectedSeries = null },
            confirmButton = {
                TextButton(onClick = {
                    posterTargetSeries = series
                    selectedSeries = null
                    seriesPosterLauncher.launch("image/*")
                }) { ChooseImageLabel() }
            },
            dismissButton = {
                TextButton(onClick = { selectedSeries = null }) { BackLabel() }
            },
            title = { SeriesDatesLabel() },
            text = { NewImageNoticeLabel() },
        )
    }
    // Stop confirmation: the model is asked to stop the series, then the dialog closes; no stop
    // happens on dismiss.
    stopConfirmSeries?.let { series ->
        AlertDialog(
            onDismissRequest = { stopConfirmSeries = null },
            confirmButton = {
                TextButton(onClick = {
                    model.stopSeries(series)
                    stopConfirmSeries = null
                }) { StopButtonLabel() }
            },
            dismissButton = {
                TextButton(onClick = { stopConfirmSeries = null }) { BackLabelSecond() }
            },
            title = { StopSeriesQuestion() },
            text = { CancelFutureText() },
        )
    }
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .testTag("club.event.create"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Создать вечер", style = MaterialTheme.typography.headlineSmall)
                Text(clubName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(
                onClick = onClose,
                Modifier.heightIn(min = 48.dp),
                enabled = !model.busy && !model.pending,
            ) { BackLabelThird() }
        }
        // The receipt is read into a local so the whole summary uses one non-null value instead of
        // rereading the model property.
        if (model.receipt != null) {
            val receipt = requireNotNull(model.receipt)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = when {
                        // Checked in order: a series receipt wins over a scheduled publication,
                        // which wins over the plain message.
                        receipt.seriesId != null -> "Серия создана. Ближайшие ${receipt.seriesEventCount} вечеров открыты для записи."
                        receipt.publicationScheduledAt != null ->
                            "Вечер создан. Объявления будут опубликованы по расписанию."
                        else -> "Вечер создан."
                    },
                    modifier = Modifier.testTag("club.event.receipt"),
                    style = MaterialTheme.typography.titleLarge,
                )
                // With a scheduled time, it is formatted in the Moscow zone with Russian month
                // names and the connection count appended; without one, only the queued count is
                // shown.
                if (receipt.publications > 0) {
                    Text(
                        receipt.publicationScheduledAt
                            ?.let { scheduledAt ->
                                "Анонс запланирован на ${
                                    DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru-RU"))
                                        .withZone(ZoneId.of("Europe/Moscow"))
                                        .format(scheduledAt)
                                } МСК · подключений ${receipt.publications}."
                            }
                            ?: "Публикации поставлены в очередь: ${receipt.publications}.", )
                }
                // Zero players or no queued invites simply omit those lines.
                if (receipt.playerCount > 0) {
                    Text("В составе: ${receipt.playerCount} игроков.")
                }
                if (receipt.inviteScheduled) {
                    Text("Push-приглашения поставлены в очередь.")
                }
                Text("Состав появится в кабинете клуба и приложении.")
            }
        } else {
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The active-series block, including its errors, notices and divider, appears only
                // when at least one series exists.
                if (model.activeSeries.isNotEmpty()) {
                    Text("Действующие серии", style = MaterialTheme.typography.titleMedium)
                    model.activeSeries.forEach { series ->
                        Column(
                            Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Column {
                                Text(series.title, style = MaterialTheme.typography.bodyLarge)
                                // Weekdays are expected as 1 for Monday through 7 for Sunday; for
                                // example, weekdays [1, 3] with startTime "19:00:00" render "Пн,
                                // Ср · 19:00", and take(5) keeps only hours and minutes.
                                Text(
                                    series.weekdays.joinToString(", ") { weekday ->
                                        listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")[weekday - 1]
                                    } + " · ${series.startTime.take(5)}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Any poster mode other than "custom" or "none" falls back to the
                                // club-wide poster label.
                                Text(
                                    when (series.posterMode) {
                                        "custom" -> "Своя афиша"
                                        "none" -> "Без картинки"
                                        else -> "Общая афиша клуба"
                                    },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Both series actions are disabled outside editing and while any
                                // series is being stopped, so only one stop runs at a time.
                                OutlinedButton(
                                    onClick = { selectedSeries = series },
                                    modifier = Modifier.testTag("club.event.seriesPoster.${series.id}"),
                                    enabled = model.editing && model.stoppingSeriesId == null,
                                ) { ChangePosterLabel() }
                                TextButton(
                                    onClick = { stopConfirmSeries = series },
                                    enabled = model.editing && model.stoppingSeriesId == null,
                                ) { StopLabelSecond() }
                            }
                        }
                    }
                    model.seriesError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    model.seriesNotice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                    HorizontalDivider()
                }
                AndroidEventComposerDetailsSection(model)
                HorizontalDivider()
                // Weekly series skip the roster section entirely; only a one-off evening gets a
                // roster here.
                if (!model.repeatWeekly) {
                    AndroidEventComposerRosterSection(model)
                    HorizontalDivider()
                }
                // The publication section opens the photo picker through this callback; the chosen
                // image reaches the model via `choosePhoto`.
                AndroidEventPublicationSection(model) { photoLauncher.launch("image/*") }
                model.error?.let { message ->
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Poster loading counts as work too, so the bar shows for either kind of activity.
                if (model.busy || model.posterLoading) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
        Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
            // The tab-bar clearance is added only without the keyboard, since the outer imePadding
            // already lifts the content above the IME.
            val bottomPadding = if (keyboardVisible) 0.dp else androidTabBarClearance()
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 12.dp + bottomPadding),
            ) {
                // With a receipt, the button is always enabled (to close). Otherwise, nothing may
                // be loading, the roster must fit the configured maximum once settings exist, and
                // a publication hint blocks creation unless a send is pending; e.g. a maximum of
                // 10 with 11 rostered players disables it.
                val ready = model.receipt != null ||
                    (!model.busy && !model.posterLoading &&
                    (model.configuration == null ||
                        model.roster.size <= model.maximumPlayerCount) &&
                    (model.pending || model.publicationHint == null))
                // Same precedence as the label: close after success, reload when settings are
                // missing (including after a failed load), otherwise create; a pending retry also
                // goes through create.
                Button(
                    onClick = {
                        when {
                            model.receipt != null -> onClose()
                            model.configuration == null -> model.load()
                            else -> model.create()
                        }
                    },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("club.event.submit"),
                    enabled = ready,
                ) {
                    // Pending outranks missing configuration, so a retry is labelled as one even
                    // before settings reload; scheduling wording appears only when scheduling is
                    // both requested and allowed.
                    val label = when {
                        model.receipt != null -> "Готово"
                        model.pending -> "Повторить отправку"
                        model.configuration == null -> if (model.busy) {
                            "Загружаем настройки…"
                        } else {
                            "Загрузить настройки"
                        }
                        model.repeatWeekly -> "Создать серию"
                        model.destinations.isNotEmpty() -> if (
                            model.schedulePublication && model.canSchedulePublication
                        ) {
                            "Создать и запланировать"
                        } else {
                            "Создать и опубликовать"
                        }
                        else -> "Создать вечер"
                    }
                    Text(label)
                }
            }
        }
    }
}

@Composable
private fun RowScope.ChooseImageLabel() {
    Text("Выбрать картинку")
}

@Composable
private fun RowScope.BackLabel() {
    Text("Назад")
}

@Composable
private fun SeriesDatesLabel() {
    Text("Афиша следующих вечеров")
}

/**
 * Tells the user that a new image replaces the shared poster for future evenings, while separately
 * edited evenings keep their own.
 */
@Composable
private fun NewImageNoticeLabel() {
    Text("Новая картинка заменит общую афишу у будущих вечеров. Отдельно изменённые вечера сохранят свои картинки. Для одного вторника откройте его в календаре. Уже вышедшие анонсы получат правку поста.")
}

@Composable
private fun RowScope.StopButtonLabel() {
    Text("Остановить")
}

@Composable
private fun RowScope.BackLabelSecond() {
    Text("Назад")
}

@Composable
private fun StopSeriesQuestion() {
    Text("Остановить серию?")
}

/**
 * Warns that stopping cancels future evenings, deletes published announcements and sends a push to
 * people who signed up.
 */
@Composable
private fun CancelFutureText() {
    Text("Будущие вечера отменятся, опубликованные анонсы будут удалены, записавшиеся получат push и отметку в приложении.")
}

@Composable
private fun RowScope.BackLabelThird() {
    Text("Назад")
}

@Composable
private fun RowScope.ChangePosterLabel() {
    Text("Сменить афишу")
}

@Composable
private fun RowScope.StopLabelSecond() {
    Text("Остановить")
}

/** The picked photo, read only when the model asks for its bytes. */
private fun androidEventPhotoPicker(resolver: ContentResolver, uri: Uri): suspend () -> ByteArray =
    { readPickedPhoto(resolver, uri) }

/** The picked series poster, read only when the model asks for its bytes. */
private fun androidEventSeriesPosterPicker(resolver: ContentResolver, uri: Uri): suspend () -> ByteArray =
    { readSeriesPoster(resolver, uri) }
