/*
 * Builds the modal sheet in which a player signs up for an upcoming game evening, plus the
 * confirmation dialog and message text for cancelling a sign-up. AndroidGamesRegistrationSheet
 * keeps the nickname and arrival-time drafts in local state and shows one of three bodies: the
 * success summary, a pending hand-off to an external booking provider, or the editable form. The
 * form reports to the caller only on submit, first through onNickname and then onSubmit. The
 * caller passes busy, error, succeeded and reconciling back in, and these decide what is shown and
 * enabled. Date labels come from registrationClock, which formats the event start in the event's
 * own time zone.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidArrivalTime
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.network.isRegistered
import app.velvilin.android.network.parseEventDate
import app.velvilin.android.session.AndroidSession

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone

/**
 * Picks the dialog body from three cases. An app-only cancel wins outright. Otherwise the nickname
 * already on the roster is used, falling back to the typed nickname when that is blank. Example:
 * viewerRegistrationNickname "" and nickname " Don " give "Don" after trim. If both are blank, the
 * message names no nickname.
 */
internal fun registrationCancelMessage(event: AndroidUpcomingEvent, nickname: String, appOnly: Boolean): String {
    if (appOnly) return "Отменится только заявка приложения. Отметки из чатов и общий состав могут остаться."
    val roster = event.viewerRegistrationNickname.ifBlank { nickname }.trim()
    if (roster.isNotBlank()) {
        return "Участие с ником $roster будет отменено в общем составе. Опрос Telegram при этом не изменится."
    }
    return "Участие будет отменено в общем составе. Опрос Telegram при этом не изменится."
}
/**
 * Passes a null user id when there is no session, so isRegistered then has only the nickname and
 * event data to match on.
 */
internal fun viewerIsRegistered(event: AndroidUpcomingEvent, session: AndroidSession?, nickname: String): Boolean {
    return event.isRegistered(session?.userId, nickname)
}

/**
 * True only when all three hold: the event's cancellation state is anything other than the exact
 * string "ready", the user id is non-blank, and that id is either the event's app user or listed
 * in registeredUserIds. Example: state "pending", userId "42" and registeredUserIds containing
 * "42" give true. The same inputs with state "ready" give false.
 */
internal fun registrationAppOnlyCancel(event: AndroidUpcomingEvent, userId: String?): Boolean {
    return event.viewerCancellationState != "ready" && !userId.isNullOrBlank() &&
        (event.viewerAppUserId == userId || event.registeredUserIds.contains(userId))
}

/**
 * Both the outside tap and the keep button go to onDismiss, so only the confirm button can trigger
 * cancellation.
 */
@Composable
internal fun AndroidGamesCancelDialog(
    event: AndroidUpcomingEvent,
    nickname: String,
    appOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The appOnly flag is forwarded to registrationCancelMessage unchanged, so the caller decides
    // which cancellation wording applies.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Отменить запись?") },
        text = { Text(registrationCancelMessage(event, nickname, appOnly)) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("games.registration.cancel.confirm"),
            ) { Text("Отменить запись") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Оставить") }
        },
    )
}
/**
 * Stateless toward the caller apart from the local drafts. The sheet cannot lock the player in by
 * itself: while busy, closing is blocked by the sheet state, the dismiss request and the header
 * action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AndroidGamesRegistrationSheet(
    event: AndroidUpcomingEvent,
    nickname: String,
    busy: Boolean,
    error: String?,
    succeeded: Boolean,
    onNickname: (String) -> Unit,
    onSubmit: (String, String?) -> Unit,
    onDismiss: () -> Unit,
    now: Instant = Instant.now(),
    reconciling: Boolean = false,
    handoffPresentation: ProviderBookingHandoffPresentation? = null,
) {
    val context = LocalContext.current
    // Черновик ника и времени прибытия живёт в шторке и сбрасывается при смене игры.
    // Родительский экран получает значения только в момент отправки.
    var draftNickname by remember(event.id) { mutableStateOf(nickname) }
    // A null arrival means no arrival time has been picked yet. The success screen passes it on to
    // AndroidArrivalTime.label as it is.
    var draftArrival by remember(event.id) { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet straight to full height. confirmValueChange rejects
    // every drag or swipe state change while a submission is running.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !busy },
    )
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = sheetState,
        modifier = Modifier.testTag("games.registration.sheet"),
        containerColor = velviLinSurface,
    ) {
        Column(Modifier.fillMaxWidth()) {
            // Шапка с кнопкой «Закрыть», недоступной во время отправки.
            VelviLinInlineNavigation(
                title = if (succeeded) "Запись оформлена" else "Запись на вечер",
                trailing = {
                    VelviLinInlineAction(
                        title = "Закрыть",
                        enabled = !busy,
                        onClick = onDismiss,
                    )
                },
            )
            // The two padding calls stack, so the bottom gets 12 + 12 = 24 dp and the top 12 dp.
            // Scroll and system-inset padding sit on the content column, so the form can still be
            // scrolled when the keyboard or navigation bar takes space.
            val content = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .padding(bottom = 12.dp)
            Column(
                modifier = content,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Branch order matters: succeeded beats a pending hand-off, and both beat the
                // form. A hand-off that is still set after success therefore never hides the
                // confirmation.
                when {
                    // Shows the trimmed draft rather than the caller's nickname. The draft
                    // survives until event.id changes, so it still holds what was submitted.
                    succeeded -> RegistrationSuccess(
                        event = event,
                        nickname = draftNickname.trim(),
                        arrivalValue = draftArrival,
                        onDone = onDismiss,
                        onCalendar = remember(context, event) {
                            { openEventCalendar(context, event) }
                        },
                    )
                    // While a provider hand-off is active, the form is replaced by two actions
                    // whose behaviour is entirely supplied by ProviderBookingHandoffPresentation.
                    handoffPresentation != null -> Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("games.registration.provider-pending"),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("Завершите запись в YClients", style = VelviLinReferenceType.title3)
                        Text(
                            "После отправки формы вернитесь сюда и проверьте запись.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        VelviLinReferenceRegistrationButton(
                            "Открыть YClients",
                            onClick = handoffPresentation.open,
                            modifier = Modifier.testTag("games.registration.provider-open"),
                        )
                        // The check button is disabled and relabelled while a check is running,
                        // which prevents overlapping check calls from this sheet.
                        VelviLinReferenceRegistrationButton(
                            if (handoffPresentation.checking) "Проверяем…" else "Проверить запись",
                            onClick = handoffPresentation.check,
                            modifier = Modifier.testTag("games.registration.provider-check"),
                            enabled = !handoffPresentation.checking,
                        )
                    }
                    else -> RegistrationForm(
                        event = event,
                        nickname = draftNickname,
                        onNickname = remember(draftNickname) { { value -> draftNickname = value } },
                        arrivalValue = draftArrival,
                        onArrival = remember(draftArrival) { { value -> draftArrival = value } },
                        busy = busy,
                        error = error,
                        now = now,
                        reconciling = reconciling,
                        // Черновик уходит в родителя только в момент отправки —
                        // на остальных нажатиях центральное состояние не трогается.
                        onSubmit = {
                            onNickname(draftNickname.trim())
                            onSubmit(draftNickname.trim(), draftArrival)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Renders directly into the caller's Column, so every element here is spaced 18 dp apart by the
 * parent arrangement.
 */
@Composable
private fun RegistrationForm(
    event: AndroidUpcomingEvent,
    nickname: String,
    onNickname: (String) -> Unit,
    arrivalValue: String?,
    onArrival: (String?) -> Unit,
    busy: Boolean,
    error: String?,
    now: Instant,
    reconciling: Boolean,
    onSubmit: () -> Unit,
) {
    Text(event.title, style = VelviLinReferenceType.title2)
    val startLabel = registrationStartLabel(event)
    Text(
        "${event.club} · ${event.city} · $startLabel",
        style = VelviLinReferenceType.body,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    VelviLinField(
        value = nickname,
        onValueChange = onNickname,
        label = "Ник",
        enabled = !busy,
        modifier = Modifier.testTag("games_nickname"),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
    )
    AndroidArrivalTimeField(event, arrivalValue, !busy, onArrival)
    // Закрытый приём показывается над основным действием вместо ошибки.
    val closedText = "Запись на эту игру закрыта."
    // The closed notice is suppressed while reconciling. This keeps the roster refresh action
    // available even when acceptsRegistration returns false for now.
    val windowClosed = !reconciling && !event.acceptsRegistration(now)
    // Closed takes precedence over error, so at most one of the two lines appears above the
    // button.
    if (windowClosed) {
        Text(
            closedText,
            style = VelviLinReferenceType.footnote,
            modifier = Modifier.testTag("games.registration.closed"),
        )
    } else if (error != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Default.Error,
                null,
                Modifier.size(18.dp),
                tint = Color(0xFFFFB020),
            )
            Text(
                error,
                style = VelviLinReferenceType.footnote,
                color = Color(0xFFFFB020),
            )
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        // Priority is busy, then reconciling, then closed. The closed state is detected either
        // from the time window or from an error that equals closedText exactly; any other error
        // wording keeps the normal sign-up title.
        val title = when {
            busy -> "Записываем…"
            reconciling -> "Обновить состав"
            windowClosed || error == closedText -> "Запись закрыта"
            else -> "Записаться"
        }
        // Галочка — запись доступна, замок — запись закрыта; во время отправки
        // вместо иконки поверх кнопки показывается спиннер.
        val actionIcon = when {
            // No icon while busy, so the spinner drawn below occupies the icon's place without
            // overlapping it.
            busy -> null
            windowClosed || error == closedText -> Icons.Default.Lock
            else -> Icons.Default.CheckCircle
        }
        // Reconciling bypasses the window, nickname and closed-error checks. Otherwise all three
        // must pass. Example: open window, nickname "  " and no error gives disabled, because
        // isNotBlank rejects whitespace. The same case with reconciling true gives enabled.
        VelviLinReferenceRegistrationButton(
            text = title,
            onClick = onSubmit,
            enabled = !busy &&
                (reconciling || (error != closedText && event.acceptsRegistration(now) && nickname.isNotBlank())),
            modifier = Modifier.testTag("games.registration.sheet.submit"),
            icon = actionIcon,
        )
        // Drawn after the button inside the same Box, so it paints on top, inset 18 dp from the
        // start edge.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 18.dp)
                    .size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Like the form, it emits into the caller's Column, so the header column, details card, calendar
 * button and done button are laid out 18 dp apart.
 */
@Composable
private fun RegistrationSuccess(
    event: AndroidUpcomingEvent,
    nickname: String,
    arrivalValue: String?,
    onDone: () -> Unit,
    onCalendar: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 8.dp)
                .size(64.dp),
            tint = velviLinBlue,
        )
        Text(
            "Вы записаны",
            style = VelviLinReferenceType.title,
            color = Color.White,
            modifier = Modifier.testTag("games.registration.success.title"),
        )
        Text(
            "Встречаемся на игровом вечере",
            style = VelviLinReferenceType.subheadline,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    VelviLinCard(
        tone = VelviLinCardTone.Ios,
        padding = 16.dp,
        spacing = 12.dp,
        cornerRadius = 22.dp,
        modifier = Modifier.testTag("games.registration.success.details"),
    ) {
        Text(event.title, style = VelviLinReferenceType.title3, fontWeight = FontWeight.Bold)
        RegistrationSuccessDetail(Icons.Default.CalendarMonth) {
            Text(registrationSuccessWhen(event))
        }
        RegistrationSuccessDetail(Icons.Default.Apartment) {
            Text("${event.club} · ${event.city}")
        }
        RegistrationSuccessDetail(Icons.Default.Schedule) {
            Text(AndroidArrivalTime.label(arrivalValue))
        }
        // The venue row is emitted only when registrationVenue returns a non-null string, i.e.
        // when at least one of venue name or address is non-blank.
        registrationVenue(event)?.let { venue ->
            RegistrationSuccessDetail(Icons.Default.LocationOn) {
                Text(venue)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty avatarUrl is passed, so the mark is drawn from the nickname alone.
            AndroidIdentityMark(
                title = nickname,
                logoUrl = "",
                size = 34,
            )
            Text(
                nickname,
                style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
    // The wrapper Box carries its own test tag in addition to the button's tag, so both
    // identifiers locate the calendar action.
    Box(modifier = Modifier
        .testTag("games.registration.success.calendar")
    ) {
        VelviLinReferenceRegistrationButton(
            "Добавить в календарь",
            onClick = onCalendar,
            modifier = Modifier.testTag("games_calendar"),
            icon = Icons.Default.CalendarMonth,
        )
    }
    VelviLinCompactSecondaryButton(
        "Готово",
        onClick = onDone,
        modifier = Modifier.testTag("games.registration.success.done"),
    )
}

@Composable
private fun RegistrationSuccessDetail(
    icon: ImageVector,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Иконка на полупрозрачной синей подложке.
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(velviLinBlue.copy(alpha = 0.14f), RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(16.dp), tint = velviLinBlue)
        }
        // weight(1f) gives the detail content all remaining row width after the fixed 34 dp icon
        // tile and the 10 dp gap.
        Box(modifier = Modifier.weight(1f)) { content() }
    }
}

// Название площадки и адрес через « · »; null, если оба пусты.
private fun registrationVenue(event: AndroidUpcomingEvent): String? =
    listOf(event.venueName, event.address).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null }

/**
 * Formats the event start with a given pattern, Russian locale and the event's time zone. A fresh
 * SimpleDateFormat is built per call.
 */
private fun registrationClock(event: AndroidUpcomingEvent, pattern: String): String {
    // If scheduledAt cannot be parsed, the pattern is ignored and formatEventWhen's text is
    // returned instead.
    val parsed = parseEventDate(event.scheduledAt)
        ?: return formatEventWhen(event.scheduledAt, event.timezone)
    return SimpleDateFormat(pattern, Locale("ru")).apply {
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so an unknown timezone
        // string shifts the time rather than failing.
        timeZone = TimeZone.getTimeZone(event.timezone)
    }.format(parsed)
}

/**
 * Day, full month name and 24-hour time, without the weekday that the success screen adds.
 */
private fun registrationStartLabel(event: AndroidUpcomingEvent): String =
    registrationClock(event, "d MMMM, HH:mm")

// Дата для экрана подтверждения, с днём недели.
private fun registrationSuccessWhen(event: AndroidUpcomingEvent): String =
    registrationClock(event, "EEEE, d MMMM, HH:mm")
