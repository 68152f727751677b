/*
 * Renders the home screen's main route card and picks one of two layouts. When the caller reports
 * a registration and an event is present, a compact registered card shows a date badge, the
 * formatted time, the title, the venue and an inline action. Otherwise a general card chooses its
 * accent, kicker, icon, title, subtitle, pills and button label from the live, event, error and
 * busy inputs. Both layouts use the same test tags and send every tap to the single onAction
 * callback, so the caller decides what the action does. While busy is set, the actions are
 * disabled.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.network.priceLabel

@Composable
fun AndroidHomeRouteCard(
    event: AndroidUpcomingEvent?,
    registered: Boolean,
    live: Boolean,
    busy: Boolean,
    error: String?,
    onAction: () -> Unit,
) {
    // The null check is what makes event!! below sound. If registered is true but there is no
    // event, the general card is drawn instead, and it is still highlighted because highlighted
    // reads registered.
    val hasRegistered = registered && event != null
    if (hasRegistered) {
        PlayerHomeRegisteredGameCard(event = event!!, busy = busy, onAction = onAction)
        return
    }
    // A live game gets the red accent and every other state gets the theme primary colour. The
    // accent tints the icon, the kicker text and, at 14% alpha, the round icon badge.
    val accent = if (live) velviLinRed else MaterialTheme.colorScheme.primary
    // live is tested first, so a live game keeps its kicker even when event is null.
    val kicker = when {
        live -> "Твоя игра идёт"
        event == null -> "Твой календарь"
        else -> "Ближайшая игра"
    }
    // The branches are checked in order. busy beats everything. Retry appears only when there is
    // no event and there is an error. With live true and an event that still accepts registration,
    // the label is "Открыть игру", because live is checked before acceptsRegistration.
    val buttonLabel = when {
        busy -> "Сохраняем…"
        event == null && error != null -> "Повторить"
        live -> "Открыть игру"
        event != null && event.acceptsRegistration() -> "Записаться"
        else -> "Открыть календарь"
    }

    VelviLinCard(
        modifier = Modifier.testTag("home_primary_route"),
        highlighted = live || registered,
        tone = VelviLinCardTone.Ios,
        contentPadding = 18.dp,
        spacing = 16.dp,
        radius = 28.dp,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                // A registered event already returned above, so the registered branch here is
                // reached only when registered is true and event is null. The error icon shows
                // only when there is neither an event nor a registration.
                Icon(
                    when {
                        live -> Icons.Default.PlayArrow
                        registered -> Icons.Default.CheckCircle
                        event != null -> Icons.Default.DateRange
                        error != null -> Icons.Default.Refresh
                        else -> Icons.Default.DateRange
                    },
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(19.dp),
                )
            }
            Text(
                kicker.uppercase(), style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.Black),
                color = accent,
            )
            // The weighted spacer pushes the LIVE chip to the far end of the row.
            Spacer(Modifier.weight(1f))
            if (live) {
                Text(
                    "LIVE",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(velviLinRed)
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = VelviLinReferenceType.caption2.copy(fontWeight = FontWeight.Black),
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The headline is the event title if there is one. Without an event it falls back to
            // an error headline, then to a generic invitation.
            Text(
                if (event != null) event.title else if (error != null) {
                    "Календарь временно не обновился"
                } else {
                    "Найди свой следующий стол"
                },
                style = VelviLinReferenceType.title2,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (event != null) {
                    // Blank parts are dropped before joining, so a missing piece never leaves a
                    // stray separator. For example, a blank city with a non-blank when-text and
                    // club gives "when · club".
                    listOf(
                        formatEventWhen(event.scheduledAt, event.timezone),
                        event.club,
                        event.city,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                } else {
                    // Without an event, the raw error message becomes the subtitle. The default
                    // sentence is used only when error is null.
                    error ?: "Открытые вечера и запись собраны в одном календаре."
                },
                style = VelviLinReferenceType.subheadline, color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Pills appear only for an event. The registration count pill is always shown, but the
        // price pill is left out when priceLabel returns a blank string.
        if (event != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RoutePill("${event.registrationCount} записались")
                val price = event.priceLabel()
                if (price.isNotBlank()) {
                    RoutePill(price)
                }
            }
        }
        // Disabling the button while busy blocks repeat taps during a save. The "open_games" tag
        // is shared with the inline action in the registered layout.
        VelviLinPrimaryButton(
            title = buttonLabel,
            onClick = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("open_games"),
            enabled = !busy,
        )
    }
}

/**
 * Card for a game the player has already joined. The whole surface and the inline action both call
 * onAction.
 */
@Composable
private fun PlayerHomeRegisteredGameCard(
    event: AndroidUpcomingEvent,
    busy: Boolean,
    onAction: () -> Unit,
) {
    val whenText = formatEventWhen(event.scheduledAt, event.timezone)
    // Date part before the comma, split into day and month.
    val datePieces = whenText.substringBefore(",").trim().split(" ", limit = 2)
    // Example: a when-text of "12 марта, 19:00" gives the pieces ["12", "марта"], so the day is
    // "12" and the month is "МАРТА". If there is no space, the month is empty. If there is no
    // comma, the whole text is split.
    val monthLabel = datePieces.getOrElse(1) { "" }.uppercase()
    val dayLabel = datePieces.firstOrNull().orEmpty()
    // A null onClick while busy makes the card surface stop reacting to taps, in step with the
    // disabled inline action.
    VelviLinCard(
        modifier = Modifier.testTag("home_primary_route"),
        onClick = if (busy) null else onAction,
        tone = VelviLinCardTone.Ios,
        contentPadding = 18.dp,
        spacing = 16.dp,
        radius = 22.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Date badge with a minimum height of 48dp, so it keeps its size even when the month
            // label is empty.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(velviLinBlue.copy(alpha = 0.14f))
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .heightIn(min = 48.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    monthLabel,
                    style = VelviLinReferenceType.caption2,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    dayLabel,
                    style = VelviLinReferenceType.title3,
                )
            }
            // The weight lets this column take all the width left over after the date badge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    whenText,
                    style = VelviLinReferenceType.title3,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    event.title,
                    style = VelviLinReferenceType.subheadline,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Club and city are joined by the same blank-skipping rule as in the general card.
                // The time is left out here because whenText already sits above.
                Text(
                    listOf(event.club, event.city).filter { it.isNotBlank() }.joinToString(" · "),
                    style = VelviLinReferenceType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // The divider separates the event details from the registration status row.
        HorizontalDivider(color = velviLinCardStroke)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "✓",
                style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.Bold),
                color = velviLinSupportTeal,
            )
            // The weight stretches this label so the inline action sits at the end of the row.
            Text(
                "Моя запись",
                style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = velviLinSupportTeal,
                modifier = Modifier.weight(1f),
            )
            // This reuses the "open_games" tag, so the action can be found by that tag in either
            // layout. It calls the same onAction as the card surface.
            VelviLinInlineAction(
                title = "Открыть запись",
                onClick = onAction,
                modifier = Modifier.testTag("open_games"),
                enabled = !busy,
                prominent = true,
            )
        }
    }
}

/**
 * Capsule-shaped caption chip. RoundedCornerShape(50) means 50 percent corners, which gives fully
 * rounded ends, and the 7% white fill stands out only faintly on dark surfaces.
 */
@Composable
private fun RoutePill(text: String) {
    Text(
        text,
        style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.SemiBold),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.07f))
            .padding(horizontal = 10.dp, vertical = 7.dp),
    )
}
