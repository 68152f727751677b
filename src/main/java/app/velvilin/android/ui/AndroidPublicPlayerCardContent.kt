/*
 * Builds the sections of a public player card in Jetpack Compose: an identity row, a metrics
 * summary, a list of recent games and a list of tournament podium finishes. Each section is a
 * separate composable that takes data which has already been prepared and keeps no state of its
 * own. The games and podium sections draw nothing for empty lists, while the summary always draws
 * its card. Each section carries a fixed test tag, and each game or podium row gets a tag from
 * AndroidUiTags built from its id, so UI tests can find them.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Places a 72 dp AndroidIdentityMark beside the bold nickname, with both centred vertically in a
 * full-width row spaced 16 dp apart.
 */
@Composable
fun PublicPlayerIdentity(
    nickname: String,
    avatarUrl: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("public_player_card_identity"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AndroidIdentityMark(
            title = nickname,
            logoUrl = avatarUrl,
            size = 72,
        )
        Text(
            nickname,
            style = VelviLinReferenceType.title.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * Draws the scope label first, then three equal-width metrics only when metrics is non-null, then
 * the optional context and source captions; reviewNotice is only checked here and never drawn.
 */
@Composable
fun PublicPlayerSummary(card: AndroidPublicPlayerCardProjection) {
    VelviLinCard(
        Modifier.testTag("public_player_card_metrics"),
        tone = VelviLinCardTone.Ios,
        padding = 16.dp,
        spacing = 12.dp,
    ) {
        Text(card.scopeLabel, style = VelviLinReferenceType.headline)
        card.metrics?.let { metrics ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PublicMetric(metrics.gamesPlayed.toString(), "Игры", Modifier.weight(1f))
                // roundToInt rounds to the nearest whole number, so a win rate of 57.5 shows as
                // "58%" and 57.4 as "57%".
                PublicMetric("${metrics.winRatePercent.roundToInt()}%", "Победы", Modifier.weight(1f))
                // The Russian locale is fixed here, so 12.345 always shows as "12,3" with a comma,
                // whatever the device locale is.
                PublicMetric(
                    String.format(Locale.forLanguageTag("ru-RU"), "%.1f", metrics.ratingPoints),
                    "Рейтинг",
                    Modifier.weight(1f),
                )
            }
        }
        // Keeps only the non-null values of club name and period and joins them with a middle dot;
        // when both are null the result is empty and the caption is skipped.
        val contextText = listOfNotNull(card.clubName, card.periodLabel).joinToString(" · ")
        if (contextText.isNotBlank()) {
            Text(contextText, color = velviLinMuted, style = VelviLinReferenceType.caption)
        }
        card.sourceLabel?.let { Text(it, color = velviLinMuted, style = VelviLinReferenceType.caption) }
        // The placeholder shows only when there are neither metrics nor a review notice, so a card
        // with a notice but no metrics shows just its labels.
        if (card.metrics == null && card.reviewNotice == null) {
            Text(
                "Сводные показатели пока недоступны.",
                color = velviLinMuted,
                style = VelviLinReferenceType.subheadline,
            )
        }
    }
}

/**
 * Puts the value over its label; the weight modifier from the caller's Row gives each of the three
 * metrics an equal share of the width.
 */
@Composable
private fun PublicMetric(value: String, label: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(value, style = VelviLinReferenceType.title2.copy(fontWeight = FontWeight.Bold))
        Text(label, color = velviLinMuted, style = VelviLinReferenceType.caption)
    }
}

@Composable
fun PublicPlayerGames(games: List<PlayerProgressGame>) {
    // Returning early means an empty list produces no card and no heading at all.
    if (games.isEmpty()) return
    VelviLinCard(
        Modifier.testTag("public_player_card_games"),
        tone = VelviLinCardTone.Ios,
        padding = 16.dp,
        spacing = 12.dp,
    ) {
        Text("Последние игры", style = VelviLinReferenceType.title3)
        games.forEachIndexed { index, game ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(AndroidUiTags.publicPlayerCardGame(game.id)),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    game.label,
                    style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                )
                // publicPlayerDate can return null, and in that case the date line is left out for
                // that game.
                publicPlayerDate(game.playedAt)?.let {
                    Text(it, color = velviLinMuted, style = VelviLinReferenceType.caption)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The role name takes its text colour from the foreground of the role's
                    // palette entry.
                    Text(
                        statisticsRoleName(game.role),
                        color = androidMafiaRolePalette(game.role).foreground,
                        style = VelviLinReferenceType.caption,
                    )
                    // Wins are shown in the teal support colour and losses in the muted colour.
                    Text(
                        if (game.isWinner) "Победа" else "Поражение",
                        color = if (game.isWinner) velviLinSupportTeal else velviLinMuted,
                        style = VelviLinReferenceType.caption,
                    )
                }
            }
            // Draws dividers only between entries, so three games get two dividers and a single
            // game gets none.
            if (index != games.lastIndex) HorizontalDivider(color = velviLinCardStroke)
        }
    }
}

@Composable
fun PublicPlayerPodiums(tournaments: List<PlayerStatisticsTournament>) {
    // Returns early, as the games section does, so players without podium finishes get no
    // achievements card.
    if (tournaments.isEmpty()) return
    VelviLinCard(
        Modifier.testTag("public_player_card_podiums"),
        tone = VelviLinCardTone.Ios,
        padding = 16.dp,
        spacing = 12.dp,
    ) {
        Text("Достижения", style = VelviLinReferenceType.title3)
        tournaments.forEach { tournament ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(AndroidUiTags.publicPlayerCardPodium(tournament.id)),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    Icons.Default.EmojiEvents,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = velviLinGold,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The rank is shown as a number followed by the Russian word for place, then
                    // the tournament title.
                    Text(
                        "${tournament.rank} место · ${tournament.title}",
                        style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Blank club names and missing dates are dropped before joining; unlike the
                    // summary, this caption is always drawn, even when it ends up empty.
                    val context = listOfNotNull(
                        tournament.clubName.takeIf { it.isNotBlank() },
                        tournament.date?.let(::publicPlayerDate),
                    ).joinToString(" · ")
                    Text(context, color = velviLinMuted, style = VelviLinReferenceType.caption)
                    // Nominations appear on their own caption line, joined with middle dots, only
                    // when the list has at least one entry.
                    if (tournament.nominations.isNotEmpty()) {
                        Text(
                            tournament.nominations.joinToString(" · "),
                            color = velviLinMuted,
                            style = VelviLinReferenceType.caption,
                        )
                    }
                }
            }
        }
    }
}
