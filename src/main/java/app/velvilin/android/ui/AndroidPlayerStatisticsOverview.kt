/*
 * Renders a player's progress screen in Compose from a PlayerProgressSnapshot: a header, either an
 * empty-state card or a summary card with rating and win share, a collapsible note about where the
 * data comes from, and a grid of per-role win rates. AndroidPlayerStatisticsOverview and
 * AndroidPlayerStatisticsRoles are the public entry points, and the private StatisticsMetric and
 * StatisticsRoleCell composables lay out their pieces. The role helpers map a role string to an
 * icon, a tint from androidMafiaRolePalette and a display name. statisticsTimestamp turns the
 * snapshot's raw asOf string into a local date and time and falls back to the raw text when
 * parsing fails.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.client.playerProgress.PlayerProgressMetrics
import app.velvilin.client.playerProgress.PlayerProgressPolicy
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.playerProgress.PlayerStatisticsRole
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun AndroidPlayerStatisticsOverview(progress: PlayerProgressSnapshot) {
    // The composition locale formats the rating number only; the timestamp further down uses
    // Locale.getDefault() instead.
    val locale = LocalLocale.current.platformLocale
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(progress.nickname, style = VelviLinReferenceType.title)
            Text(
                progress.scopeLabel,
                style = VelviLinReferenceType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        val metrics: PlayerProgressMetrics? = progress.metrics
        // A null metrics object and a zero or negative game count lead to different empty-state
        // texts. This branch also ensures that the else branch divides only by a gamesPlayed of at
        // least 1.
        if (metrics == null || metrics.gamesPlayed <= 0) {
            VelviLinCard(
                tone = VelviLinCardTone.Ios,
                contentPadding = 16.dp,
                spacing = 8.dp,
            ) {
                Text(
                    if (metrics == null) {
                        "Статистика пока недоступна"
                    } else {
                        "Здесь начнётся твой прогресс"
                    },
                    style = VelviLinReferenceType.title3,
                )
                Text(
                    if (metrics == null) {
                        "В этом источнике пока нет сводных показателей. Подтверждённые игры и турниры доступны в своих разделах."
                    } else {
                        "Рейтинг и результаты появятся после первой подтверждённой игры."
                    },
                    style = VelviLinReferenceType.subheadline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The progress bar uses this ratio of wins to games, clamped to 0..1. For example, 7
            // wins in 10 games gives 0.7, and wins larger than games still give a full bar. The
            // large percentage text instead shows metrics.winRatePercent as supplied.
            val winRate = (metrics.wins.toFloat() / metrics.gamesPlayed).coerceIn(0f, 1f)
            VelviLinCard(
                modifier = Modifier.testTag("statistics.summary"),
                tone = VelviLinCardTone.Ios,
                contentPadding = 16.dp,
                spacing = 16.dp,
            ) {
                Text("Твоя игра в цифрах", style = VelviLinReferenceType.headline)
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Narrow screens and large font scales stack the metrics vertically
                    val largeControls = maxWidth < 300.dp ||
                        LocalConfiguration.current.fontScale >= 1.3f
                    // Both metrics share this style, which keeps the display38 type but fixes the
                    // size at 42.sp.
                    val metricStyle = VelviLinReferenceType.display38.copy(
                        fontSize = 42.sp,
                    )
                    // As an example, a 280dp-wide box or a font scale of 1.3 takes the stacked
                    // branch, while 360dp at scale 1.0 takes the side-by-side Row.
                    if (largeControls) {
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // The rating is formatted with two decimals and the locale's decimal
                            // separator, so 1.5 shows as "1.50" in an English locale and "1,50" in
                            // a Russian one.
                            StatisticsMetric(
                                value = String.format(locale, "%.2f", metrics.ratingPoints),
                                label = "Рейтинг",
                                tint = VelviLinSupportTeal,
                                style = metricStyle,
                            )
                            StatisticsMetric(
                                value = "${metrics.winRatePercent.roundToInt()}%",
                                label = "Побед",
                                tint = MaterialTheme.colorScheme.onSurface,
                                style = metricStyle,
                            )
                        }
                    } else {
                        // Giving each metric weight(1f) splits the row into two equal halves
                        // whatever the length of either value.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            StatisticsMetric(
                                value = String.format(locale, "%.2f", metrics.ratingPoints),
                                label = "Рейтинг",
                                tint = VelviLinSupportTeal,
                                style = metricStyle,
                                modifier = Modifier.weight(1f),
                            )
                            StatisticsMetric(
                                value = "${metrics.winRatePercent.roundToInt()}%",
                                label = "Побед",
                                tint = MaterialTheme.colorScheme.onSurface,
                                style = metricStyle,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // SpaceBetween pushes the win count to the left edge and the game count to the
                    // right edge, above the bar.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "Победы · ${metrics.wins}",
                            style = VelviLinReferenceType.subheadline,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            "Игры · ${metrics.gamesPlayed}",
                            style = VelviLinReferenceType.subheadline,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    LinearProgressIndicator(
                        progress = { winRate },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("statistics.summary.winRate")
                            .semantics {
                                contentDescription = "Доля побед"
                                stateDescription =
                                    "${metrics.wins} из ${metrics.gamesPlayed} игр"
                            },
                        color = VelviLinSupportTeal,
                        trackColor = Color.White.copy(alpha = 0.10f),
                    )
                }
                // The qualification hint appears only when gamesUntilQualified is non-null and
                // positive, so null, 0 and negative values all hide it.
                progress.gamesUntilQualified?.takeIf { it > 0 }?.let {
                    Text(
                        "Игр до квалификации: $it",
                        style = VelviLinReferenceType.footnote,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // The expanded state survives configuration changes and is keyed by playerId, so showing a
        // different player resets it to collapsed.
        var showSource by rememberSaveable(progress.playerId) { mutableStateOf(false) }
        TextButton(
            onClick = { showSource = !showSource },
            modifier = Modifier.testTag("statistics.source"),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.size(6.dp))
            // The same requiresSeasonReview check runs here for the button label and again inside
            // the expanded section, so the label and the detail text always agree.
            Text(
                if (PlayerProgressPolicy.requiresSeasonReview(progress.warnings)) {
                    "О статистике · сезон на проверке"
                } else {
                    "О статистике"
                },
                style = VelviLinReferenceType.footnote,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Default.ExpandMore,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The toggle is a plain if rather than an animated visibility, so the source details
        // appear and disappear at once.
        if (showSource) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(start = 8.dp),
            ) {
                if (PlayerProgressPolicy.requiresSeasonReview(progress.warnings)) {
                    Text(
                        "Клубный сезон требует проверки. Ниже подтверждённые игры и история турниров.",
                        style = VelviLinReferenceType.footnote,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (progress.provisional) {
                    Text(
                        "Рейтинг предварительный.",
                        style = VelviLinReferenceType.footnote,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "Расчёт: ${progress.scopeLabel}. Турнирные выступления учитываются отдельно.",
                    style = VelviLinReferenceType.footnote,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The test tag lets UI tests find the formatted timestamp. If asOf cannot be
                // parsed, the text shows the raw string unchanged.
                Text(
                    "Данные на ${statisticsTimestamp(progress.asOf)}",
                    modifier = Modifier.testTag("statistics.source.updatedAt"),
                    style = VelviLinReferenceType.footnote,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun AndroidPlayerStatisticsRoles(roles: List<PlayerStatisticsRole>) {
    VelviLinCard(
        modifier = Modifier.testTag("statistics.roles"),
        tone = VelviLinCardTone.Ios,
        contentPadding = 16.dp,
        spacing = 12.dp,
    ) {
        Text("По ролям", style = VelviLinReferenceType.title3)
        // An empty list still renders the card and its title, with a single explanatory row in
        // place of the grid.
        if (roles.isEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    "Подтверждённых игр по ролям пока нет.",
                    style = VelviLinReferenceType.subheadline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // At a font scale of 1.3 or above each role gets a full-width row, and otherwise roles
            // are paired two per row.
            val columnCount = if (LocalConfiguration.current.fontScale >= 1.3f) 1 else 2
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // chunked splits the list into rows in list order. For example, five roles with
                // two columns give rows of 2, 2 and 1 roles.
                roles.chunked(columnCount).forEach { rowRoles ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowRoles.forEach { role ->
                            StatisticsRoleCell(role, Modifier.weight(1f))
                        }
                        // A short final row gets a weighted Spacer so its lone cell keeps half the
                        // width instead of stretching across the row. In the one-column layout
                        // this never fires.
                        if (rowRoles.size < columnCount) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatisticsMetric(
    value: String,
    label: String,
    tint: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the outer Column, so a weight passed from a Row sizes the
    // whole value-and-label block.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, style = style, color = tint)
        Text(
            label,
            style = VelviLinReferenceType.subheadline,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun StatisticsRoleCell(
    role: PlayerStatisticsRole,
    modifier: Modifier,
) {
    // Negative game counts are treated as zero here. The caption further down still prints the
    // original role.gamesPlayed.
    val games = role.gamesPlayed.coerceAtLeast(0)
    // Zero games give a rate of 0 without dividing. Otherwise the rate is clamped to 0..1; for
    // example, 3 wins in 4 games gives 0.75 and shows as "75%".
    val rate = if (games == 0) {
        0f
    } else {
        (role.wins.toFloat() / games.toFloat()).coerceIn(0f, 1f)
    }
    val title = statisticsRoleName(role.role)
    val tint = statisticsRoleTint(role.role)
    Column(
        modifier = modifier.fillMaxWidth().testTag("statistics.role.${role.role}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                statisticsRoleIcon(role.role),
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(18.dp),
            )
            Text(
                title,
                style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // A dash rather than "0%" marks a role that has not been played, which keeps it apart from
        // a role played with no wins.
        Text(
            if (games == 0) "—" else "${(rate * 100).roundToInt()}%",
            style = VelviLinReferenceType.title2,
        )
        Text(
            "Победы: ${role.wins} · игры: ${role.gamesPlayed}",
            style = VelviLinReferenceType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LinearProgressIndicator(
            progress = { rate },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("statistics.role.${role.role}.winRate")
                .semantics {
                    contentDescription = "Доля побед в роли $title"
                    // The spoken state mirrors the visible text: a no-games message when games is
                    // zero, and otherwise the rounded percentage in words.
                    stateDescription = if (games == 0) {
                        "Нет сыгранных игр"
                    } else {
                        "${(rate * 100).roundToInt()} процентов"
                    }
                },
            color = tint,
            trackColor = Color.White.copy(alpha = 0.10f),
        )
        // Each cell ends with its own thin divider, so the last row of the grid also has one.
        HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.10f))
    }
}

/**
 * Matching lowercases with Locale.ROOT, so "Mafia" and "MAFIA" both get the mafia icon. Civilian
 * and unknown roles both fall through to the person icon.
 */
fun statisticsRoleIcon(role: String): ImageVector = when (role.lowercase(Locale.ROOT)) {
    "don" -> Icons.Default.WorkspacePremium
    "mafia" -> Icons.Default.DarkMode
    "sheriff" -> Icons.Default.Star
    else -> Icons.Default.Person
}

/**
 * The tint is the foreground colour of androidMafiaRolePalette for the same role string, and it
 * colours both the role icon and the role's progress bar.
 */
fun statisticsRoleTint(role: String): Color = androidMafiaRolePalette(role).foreground

/**
 * Unlike statisticsRoleIcon, this match is case-sensitive, so only exact lowercase keys are
 * translated and any other string, such as "Mafia", is shown as given.
 */
fun statisticsRoleName(role: String): String = when (role) {
    "civilian" -> "Мирный"
    "mafia" -> "Мафия"
    "sheriff" -> "Шериф"
    "don" -> "Дон"
    else -> role
}

/**
 * Both parse attempts sit inside an outer try, so any failure in parsing or formatting yields the
 * raw input rather than an exception during composition.
 */
private fun statisticsTimestamp(raw: String): String = try {
    // The first attempt parses the whole string as an Instant. If that throws, the second attempt
    // parses it as an offset date-time and converts that to an Instant.
    val instant = try {
        Instant.parse(raw)
    } catch (_: Throwable) {
        OffsetDateTime.parse(raw).toInstant()
    }
    // The result uses a medium date with a short time, in the device's default locale and time
    // zone, so the same asOf value shows differently on devices in different zones.
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(instant)
} catch (_: Exception) {
    // If neither parse succeeds, the raw string is shown as is after the "Данные на" prefix.
    raw
}
