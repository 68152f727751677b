/*
 * Draws one upcoming-event card for the games calendar, with a date, the title and venue, status
 * text, info pills and the registration and stream controls. The public composable works out the
 * registration state, the label and action of the main button, and a zoned start time from the
 * event. It passes these values to the private header, date badge, metadata and stream
 * composables, which each read only their own parameters. The only kept state is the parsed start
 * time, which is remembered until the event's scheduled time or timezone changes. The font scale
 * decides between a side-by-side layout and a stacked one.
 */
package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.priceLabel
import app.velvilin.android.network.skillInsight
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
fun AndroidCalendarEventCard(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    canCancelRegistration: Boolean,
    busy: Boolean,
    locale: Locale,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
) {
    // A cancelled event never accepts actions. Otherwise it does when registration is enabled or
    // the viewer is already registered, so a registered viewer keeps the controls after
    // registration closes. For example, registrationEnabled=false with registered=true gives
    // accepts=true.
    val accepts = event.status != "cancelled" && (event.registrationEnabled || registered)
    val live = event.liveGameId.isNotBlank()
    // The order of the branches matters: busy wins over every other state, and the details label
    // is the fallback whenever no registration step applies. For example, with registered=true and
    // canCancelRegistration=false the label is "Моя запись" rather than the cancel text.
    val primaryLabel = when {
        busy -> "Записываем…"
        !accepts -> "Подробнее"
        registered && canCancelRegistration -> "Отменить запись"
        registered -> "Моя запись"
        event.acceptsRegistration() -> "Записаться"
        else -> "Подробнее"
    }
    // Without an actionable registration the primary button only opens the details.
    val opensDetails = !(accepts && (registered || event.acceptsRegistration()) &&
        (!registered || canCancelRegistration))
    // opensDetails holds when accepts is false, when the viewer is registered but cannot cancel,
    // or when the viewer is not registered and event.acceptsRegistration() is false. So onToggle is
    // only wired when there is a real register or cancel step to take. For example, registered
    // with no cancel right opens the details.
    val primaryAction = if (opensDetails) onOpen else onToggle
    // A font scale of 1.3 or more switches to the stacked layout and lifts the line limits in the
    // header. At exactly 1.3 the large layout is used.
    val largeType = LocalDensity.current.fontScale >= 1.3f
    // Parsing runs again only when scheduledAt or timezone changes. A blank timezone falls back to
    // Europe/Moscow. A malformed instant or an unknown zone id gives null, and every date text on
    // the card then renders as an empty string instead of throwing.
    val time = remember(event.scheduledAt, event.timezone) {
        runCatching {
            Instant.parse(event.scheduledAt).atZone(
                ZoneId.of(event.timezone.ifBlank { "Europe/Moscow" }),
            )
        }.getOrNull()
    }
    // Only the first member is used. A missing, null or whitespace-only nickname becomes null, so
    // the header falls back to the open-registration text.
    val firstRegisteredNickname = event.registrationMembers.firstOrNull()
        ?.nickname
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // A tap anywhere on the card opens the details. The buttons below use their own click
    // handlers.
    VelviLinCard(
        modifier = Modifier.testTag(AndroidUiTags.gamesEvent(event.id)),
        onClick = onOpen,
        tone = VelviLinCardTone.IosEvent,
        cornerRadius = 18.dp,
        padding = 16.dp,
    ) {
        // In large type the narrow date badge is replaced by a full-width text date, and the
        // header and metadata stack under it.
        if (largeType) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The text is empty when the start time could not be parsed, yet the line still
                // takes up its place in the column.
                Text(
                    text = time?.let { dateAccessibilityText(it, locale) }.orEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("games.card.accessibleDate.${event.id}"),
                    style = VelviLinReferenceType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // !accepts is passed as closedForViewer, which hides the status line for
                    // events the viewer cannot act on.
                    CalendarEventHeader(
                        event,
                        registered,
                        live,
                        !accepts,
                        firstRegisteredNickname,
                        locale,
                        largeType,
                    )
                    AndroidCalendarMetadata(event, !accepts)
                }
            }
        } else {
            // In the normal layout the badge has a fixed width at the start, and the weighted
            // column takes the rest of the row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                AndroidCalendarDateBadge(event, time, locale)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Gets the same arguments as the large-type branch, so both layouts show the
                    // same status text.
                    CalendarEventHeader(
                        event,
                        registered,
                        live,
                        !accepts,
                        firstRegisteredNickname,
                        locale,
                        largeType,
                    )
                    AndroidCalendarMetadata(event, !accepts)
                }
            }
        }
        // opensDetails picks between a plain secondary button and the styled registration button.
        // Both keep the same test tag and are disabled while busy, which blocks a second toggle
        // during a pending request.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (opensDetails) {
                VelviLinCompactSecondaryButton(
                    label = primaryLabel,
                    onClick = primaryAction,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 50.dp)
                        .testTag("games.registration.action.${event.id}"),
                    enabled = !busy,
                )
            } else {
                VelviLinReferenceRegistrationButton(
                    text = primaryLabel,
                    onClick = primaryAction,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("games.registration.action.${event.id}"),
                    enabled = !busy,
                    icon = when {
                        // No icon is shown while busy, so the progress label stands alone. A
                        // registered viewer gets a check mark, and anyone else gets the sparkle
                        // icon.
                        busy -> null
                        registered -> Icons.Default.CheckCircle
                        else -> Icons.Default.AutoAwesome
                    },
                )
            }
            // The stream button only appears when a non-blank stream URL is present. The main
            // button keeps its weight either way.
            if (event.streamUrl.isNotBlank()) {
                AndroidCalendarStreamButton(event.streamUrl)
            }
        }
        // A 44dp tap target with its own click label that also calls onOpen. It gives assistive
        // tools a clear way to reach the details apart from the card itself.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(
                    onClickLabel = "Информация об игре",
                    role = Role.Button,
                    onClick = onOpen,
                )
                .testTag("games.details.open.${event.id}"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "Информация об игре",
                modifier = Modifier.size(20.dp),
                tint = velviLinMuted,
            )
        }
    }
}

/**
 * Shows the title (two lines at most in normal type), the venue line upper-cased in the given
 * locale, and one status line. A cancelled event always shows the cancelled notice. Otherwise the
 * status row is shown only when closedForViewer is false, and a closed event relies on the lock
 * pill in the metadata instead. Because accepts is false for cancelled events, the first branch is
 * the only way that notice can appear.
 */
@Composable
private fun CalendarEventHeader(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    live: Boolean,
    closedForViewer: Boolean,
    firstRegisteredNickname: String?,
    locale: Locale,
    largeType: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            text = event.title,
            style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.ExtraBold),
            color = Color.White,
            maxLines = if (largeType) Int.MAX_VALUE else 2,
        )
        Text(
            text = eventVenueLine(event).uppercase(locale),
            style = VelviLinReferenceType.systemSubheadline.copy(fontWeight = FontWeight.Bold),
            color = Color.White.copy(alpha = 0.55f),
            maxLines = if (largeType) Int.MAX_VALUE else 1,
        )
        when {
            event.status == "cancelled" -> Text(
                text = "Вечер отменён",
                style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.ExtraBold),
                color = Color(0xFFFFB199),
            )
            !closedForViewer -> {
                // The first matching branch wins: live beats everything, then closed registration,
                // then the viewer's own registration. For example, a registered viewer on an event
                // with registrationEnabled=false sees "Запись закрыта", not "Ты уже в списке".
                val timelineText = when {
                    live -> "LIVE"
                    !event.registrationEnabled -> "Запись закрыта"
                    registered -> "Ты уже в списке"
                    firstRegisteredNickname != null -> "$firstRegisteredNickname уже в списке"
                    else -> "Открытая запись"
                }
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon follows registered alone and ignores which text was chosen. A
                    // registered viewer on a live event gets a check mark next to "LIVE".
                    Icon(
                        imageVector = if (registered) Icons.Default.CheckCircle else Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Color.White.copy(alpha = 0.9f),
                    )
                    Text(
                        text = timelineText,
                        style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.ExtraBold),
                        color = Color.White.copy(alpha = 0.9f),
                        maxLines = if (largeType) Int.MAX_VALUE else 1,
                    )
                }
            }
        }
    }
}

/**
 * Shows a fixed 72dp column with the club mark, weekday, day, month and time, all formatted from
 * the zoned time in the given locale. A null time leaves every date text empty while the club mark
 * still shows.
 */
@Composable
private fun AndroidCalendarDateBadge(
    event: AndroidUpcomingEvent,
    time: ZonedDateTime?,
    locale: Locale,
) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .width(72.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        velviLinBlue.copy(alpha = 0.07f),
                        Color.White.copy(alpha = 0.04f),
                    ),
                ),
            )
            .border(1.dp, velviLinBlue.copy(alpha = 0.15f), shape)
            .padding(vertical = 10.dp)
            .semantics(mergeDescendants = true) {
                // The children are merged into one spoken label: the weekday abbreviation
                // upper-cased, the two-digit day, the month abbreviation, then the 24-hour time. A
                // null time gives an empty description.
                contentDescription = time?.let {
                    "${it.format(DateTimeFormatter.ofPattern("EEE", locale)).uppercase(locale)}, " +
                        "${it.format(DateTimeFormatter.ofPattern("dd", locale))} " +
                        "${it.format(DateTimeFormatter.ofPattern("MMM", locale))}, " +
                        it.format(DateTimeFormatter.ofPattern("HH:mm", locale))
                }.orEmpty()
            }
            .testTag("games.card.date.${event.id}"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The club name, logo URL and fallback colour come straight from the event. The mark is
        // 36dp.
        AndroidIdentityMark(
            title = event.club,
            logoUrl = event.clubLogoUrl,
            logoBackground = event.clubLogoBackground,
            size = 36,
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The weekday is upper-cased with the same locale used to format it, so
            // locale-specific casing rules apply.
            Text(
                text = time?.format(DateTimeFormatter.ofPattern("EEE", locale))?.uppercase(locale).orEmpty(),
                style = VelviLinReferenceType.caption2.copy(fontWeight = FontWeight.ExtraBold),
                color = velviLinBlue.copy(alpha = 0.78f),
            )
            Text(
                text = time?.format(DateTimeFormatter.ofPattern("dd", locale)).orEmpty(),
                style = VelviLinReferenceType.title3.copy(fontWeight = FontWeight.ExtraBold),
                color = Color.White.copy(alpha = 0.86f),
            )
            Text(
                text = time?.format(DateTimeFormatter.ofPattern("MMM", locale)).orEmpty(),
                style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        // The time uses the HH:mm pattern, so it is always shown in 24-hour form in any locale.
        Text(
            text = time?.format(DateTimeFormatter.ofPattern("HH:mm", locale)).orEmpty(),
            style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.Black),
            color = Color.White.copy(alpha = 0.88f),
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.10f))
                .padding(horizontal = 9.dp, vertical = 5.dp),
        )
    }
}

/**
 * Formats the full month name and time for the large-type date line. The formatter's timezone is
 * set to the event's zone, and the instant is passed in through java.util.Date. Without the
 * timezone, the device default zone would shift the shown hour. Russian adds the literal word "в"
 * before the time, while other languages use a comma.
 */
private fun dateAccessibilityText(time: ZonedDateTime, locale: Locale): String {
    val formatter = SimpleDateFormat(
        if (locale.language == "ru") "d MMMM 'в' HH:mm" else "d MMMM, HH:mm",
        locale,
    )
    formatter.timeZone = TimeZone.getTimeZone(time.zone)
    return formatter.format(Date.from(time.toInstant()))
}

/**
 * Builds the pills in a fixed order: the lock for closed registration, then the price, then the
 * skill insight. A blank price and a null insight are skipped. When nothing qualifies the
 * composable emits nothing at all, so no empty row padding is added.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun AndroidCalendarMetadata(event: AndroidUpcomingEvent, closedForViewer: Boolean) {
    val insight = event.skillInsight()
    val pills = buildList<Pair<String, ImageVector>> {
        if (closedForViewer) add("Запись закрыта" to Icons.Default.Lock)
        event.priceLabel().takeIf { it.isNotBlank() }?.let { add(it to Icons.Default.AttachMoney) }
        insight?.let { add(it.pill to Icons.Default.Groups) }
    }
    if (pills.isEmpty()) return
    FlowRow(
        modifier = Modifier.padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Each pill has a minimum width of 118dp, so short labels line up in equal-looking
        // capsules that wrap onto new rows.
        pills.forEach { (label, icon) ->
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.055f))
                    .border(1.dp, Color.White.copy(alpha = 0.055f), CircleShape)
                    .widthIn(min = 118.dp)
                    .padding(horizontal = 9.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.White.copy(alpha = 0.72f),
                )
                Text(
                    text = label,
                    style = VelviLinReferenceType.caption2.copy(fontWeight = FontWeight.Bold),
                    color = Color.White.copy(alpha = 0.72f),
                )
            }
        }
    }
}

/**
 * A round 48dp button that opens the stream URL with a view intent. Its spoken label comes from
 * the semantics modifier, which is why the icon has no description of its own.
 */
@Composable
private fun AndroidCalendarStreamButton(url: String) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.11f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .clickable(
                onClickLabel = "Открыть трансляцию",
                role = Role.Button,
                onClick = {
                    runCatching {
                        // runCatching drops any exception from starting the activity, for example
                        // when no installed app can handle the URI. In that case the tap does
                        // nothing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                },
            )
            .testTag("games_stream")
            .semantics { contentDescription = "Открыть трансляцию" },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative. The enclosing box already carries the click label and content
        // description.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            tint = Color.White,
        )
    }
}
