/*
 * Renders two player-statistics sections as Compose cards: a tournament list and an achievement
 * list, each with a header, an empty-state row and one row per item. Tournament rows place details
 * and a fixed-size rank box side by side, or stacked on narrow or large-text screens. Tournament
 * dates are parsed from several string formats and shown in the device's locale. Achievements are
 * filtered and ordered before display, and locked ones show clamped progress. No state is kept
 * between calls; every composable draws purely from the lists it is given.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Public tournaments card. The header count, the list or its empty state, and the closing caption
 * all go inside one VelviLinCard.
 */
@Composable
fun AndroidPlayerStatisticsTournaments(
    tournaments: List<PlayerStatisticsTournament>,
) {
    VelviLinCard(
        tone = VelviLinCardTone.Ios,
        horizontalPadding = 16.dp,
        verticalPadding = 12.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Турниры", style = VelviLinReferenceType.title3)
            // The bare number gets a spoken description, so a screen reader says what the count
            // means instead of reading a lone digit.
            Text(
                tournaments.size.toString(),
                modifier = Modifier.semantics {
                    contentDescription = "Турниров: ${tournaments.size}"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // An empty list shows an icon and message instead of rows. The header count then reads 0.
        if (tournaments.isEmpty()) {
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.EmojiEvents,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Пока нет подтверждённых турнирных выступлений.",
                    style = VelviLinReferenceType.subheadline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A divider goes only between rows, never after the last one. With three
                // tournaments, dividers follow indices 0 and 1.
                tournaments.forEachIndexed { index, tournament ->
                    TournamentRow(tournament)
                    if (index < tournaments.lastIndex) {
                        HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
                    }
                }
            }
        }
        // This caption is outside the if/else, so it shows whether or not there are tournaments.
        Text(
            "Турнирные выступления учитываются отдельно от игр.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VelviLinReferenceType.caption,
        )
    }
}

/**
 * One tournament row, picking its layout from the width it is given.
 */
@Composable
private fun TournamentRow(tournament: PlayerStatisticsTournament) {
    // BoxWithConstraints exposes maxWidth for the layout choice. The test tag includes the
    // tournament id, so each row can be found on its own.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("statistics.tournament.${tournament.id}"),
    ) {
        // Compact when narrower than 360dp or when the font scale is at least 1.3. For example, a
        // 400dp row at scale 1.3 still stacks the rank under the details, since enlarged text
        // would not fit beside the 72dp rank box.
        val compact = maxWidth < 360.dp || LocalConfiguration.current.fontScale >= 1.3f
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Details fill the width here, because weight is only available inside the Row
                // branch.
                TournamentDetails(tournament, Modifier.fillMaxWidth())
                TournamentRank(tournament)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the details all width left over after the fixed-width rank box,
                // so long titles wrap instead of pushing the box out.
                TournamentDetails(tournament, Modifier.weight(1f))
                TournamentRank(tournament)
            }
        }
    }
}

/**
 * Title, club and date line, an optional winner badge and optional nominations, stacked tightly.
 */
@Composable
private fun TournamentDetails(
    tournament: PlayerStatisticsTournament,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(tournament.title, style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold))
        // The date goes through tournamentDate, so a missing date shows fallback text rather than
        // "null".
        Text(
            "${tournament.clubName} · ${tournamentDate(tournament.date)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VelviLinReferenceType.caption,
        )
        // The badge row exists only for winners, so non-winners take no extra height.
        if (tournament.isWinner) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Default.EmojiEvents, null, modifier = Modifier.size(14.dp), tint = velviLinSupportTeal)
                Text("Победа в турнире", color = velviLinSupportTeal, style = VelviLinReferenceType.caption)
            }
        }
        // Nominations are joined into one line with a dot separator. The line is skipped entirely
        // when the list is empty.
        if (tournament.nominations.isNotEmpty()) {
            Text(
                tournament.nominations.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VelviLinReferenceType.footnote,
            )
        }
    }
}

/**
 * Fixed 72x62dp box, so rank boxes line up across rows regardless of the numbers inside.
 */
@Composable
private fun TournamentRank(tournament: PlayerStatisticsTournament) {
    // The whole box carries one description combining rank and participant count.
    Column(
        modifier = Modifier
            .size(width = 72.dp, height = 62.dp)
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .semantics { contentDescription = "Место №${tournament.rank} из ${tournament.participantCount}" },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only ranks 1 to 3 get the accent color; zero, negative or larger ranks use the normal
        // color.
        Text(
            "№${tournament.rank}",
            color = if (tournament.rank in 1..3) velviLinSupportTeal else MaterialTheme.colorScheme.onSurface,
            style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.Bold),
        )
        Text(
            "из ${tournament.participantCount}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VelviLinReferenceType.caption,
        )
    }
}

/**
 * Public achievements card. Hidden achievements stay out until unlocked, and unlocked ones are
 * listed first.
 */
@Composable
fun AndroidPlayerStatisticsAchievements(
    achievements: List<PlayerAchievementSnapshot>,
) {
    // Keeps an item unless it is hidden and still locked. sortedByDescending on a Boolean puts
    // true first, and the stable sort keeps the incoming order within each group.
    val visible = achievements
        .filter { !it.isHidden || it.isUnlocked }
        .sortedByDescending { it.isUnlocked }
    // Every unlocked item passes the filter, so this equals the unlocked count of the whole input.
    val unlocked = visible.count { it.isUnlocked }
    VelviLinCard(
        tone = VelviLinCardTone.Ios,
        horizontalPadding = 16.dp,
        verticalPadding = 12.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Достижения", style = VelviLinReferenceType.title3)
            // The count is shown only when something is listed, so an empty card has a bare title.
            if (visible.isNotEmpty()) {
                Text(
                    "Получено: $unlocked",
                    modifier = Modifier.semantics {
                        contentDescription = "Получено достижений: $unlocked"
                    },
                    color = velviLinSupportTeal,
                    style = VelviLinReferenceType.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // Empty state, reached when there are no achievements or all of them are hidden and
        // locked.
        if (visible.isEmpty()) {
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Verified, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    "Достижения появятся после подтверждённых игровых событий.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = VelviLinReferenceType.subheadline,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Rows are separated only by spacing, with no dividers as in the tournament list.
                visible.forEach { AchievementRow(it) }
            }
        }
    }
}

/**
 * One achievement, with an icon and status text that follow isUnlocked, plus progress while
 * locked.
 */
@Composable
private fun AchievementRow(snapshot: PlayerAchievementSnapshot) {
    // Clamping target first matters: coerceIn throws when the upper bound is below the lower. A
    // target of -5 becomes 0, and the current value then falls in 0..0. A current value of 12 with
    // target 10 shows as 10.
    val target = snapshot.targetValue.coerceAtLeast(0)
    val current = snapshot.currentValue.coerceIn(0, target)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = if (snapshot.isUnlocked) Icons.Default.Verified else Icons.Default.Lock,
                contentDescription = null,
                tint = if (snapshot.isUnlocked) velviLinSupportTeal else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(snapshot.title, style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold))
                Text(
                    if (snapshot.isUnlocked) "Получено" else "В процессе",
                    color = if (snapshot.isUnlocked) velviLinSupportTeal else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = VelviLinReferenceType.caption,
                )
            }
        }
        Text(
            snapshot.description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = VelviLinReferenceType.footnote,
        )
        // Progress text and bar appear only for locked achievements. Unlocked ones show just the
        // "received" status.
        if (!snapshot.isUnlocked) {
            Text(
                "$current из $target",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VelviLinReferenceType.caption,
            )
            // The guard keeps the bar from dividing by zero. With target 0 only the "0 of 0" text
            // remains. A current value of 3 of 10 fills the bar to 0.3.
            if (target > 0) {
                LinearProgressIndicator(
                    progress = { current.toFloat() / target },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("statistics.achievement.${snapshot.id}.progress")
                        .semantics {
                            // The state description repeats the visible "current of target" text,
                            // so assistive tools hear the numbers and not only a percentage.
                            contentDescription = "Прогресс достижения"
                            stateDescription = "$current из $target"
                        },
                    color = velviLinSupportTeal,
                    trackColor = Color.White.copy(alpha = 0.1f),
                )
            }
        }
    }
}

// Accepts a plain ISO date, an instant or an offset date-time; unparseable text is shown as is.
private fun tournamentDate(raw: String?): String {
    // Null and empty input both give the "date not specified" text before any parsing is tried.
    if (raw.isNullOrEmpty()) return "Дата не указана"
    // A medium localized date style in the default locale, so the order and month names follow the
    // device.
    val locale = Locale.getDefault()
    val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    // The parsers run in order and the first success wins: plain date, then instant, then offset
    // date-time. The last two are converted to the system zone, so near midnight the shown day can
    // differ from the day in the string.
    val date = runCatching { LocalDate.parse(raw) }.getOrNull()
        ?: runCatching { Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching {
            OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        }.getOrNull()
    // If all three parsers fail, the raw string is returned unchanged.
    return date?.format(formatter) ?: raw
}
