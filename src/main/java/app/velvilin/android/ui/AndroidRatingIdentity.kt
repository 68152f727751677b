/*
 * Builds a rating identity card for one stats row, in one of two layouts chosen by the player
 * flag. Both layouts share a header: an identity mark beside the title and an optional subtitle.
 * In player mode the card then lists the row's value, short metric labels from rowMetrics, and the
 * projected win and loss lines. Otherwise it shows status pills, one fixed and one naming the
 * rating source. rowMetrics only reads the row, so the label rules can be checked without
 * composing anything.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.projectedAfterLoss
import app.velvilin.android.network.projectedAfterWin
import kotlin.math.roundToInt

/**
 * The player flag switches the card tone and padding (no explicit padding in player mode, 16dp
 * otherwise), the mark size (44 versus 64) and the title style.
 */
@Composable
fun AndroidRatingIdentityCard(
    club: AndroidStatsRow,
    player: Boolean,
) {
    VelviLinCard(
        modifier = Modifier.testTag("rating_identity"),
        tone = if (player) VelviLinCardTone.Raised else VelviLinCardTone.Ios,
        contentPadding = if (player) null else 16.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AndroidIdentityMark(
                title = club.title,
                // Fall back to the avatar when the club has no logo
                logoUrl = if (club.logoUrl.isBlank()) club.avatarUrl else club.logoUrl,
                logoBackground = club.logoBackground,
                size = if (player) 44 else 64,
            )
            // The weight of 1f makes the text column take whatever width the mark and the 14dp
            // spacing leave, so long titles wrap instead of pushing the mark off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = club.title,
                    style = if (player) {
                        MaterialTheme.typography.titleLarge
                    } else {
                        VelviLinReferenceType.systemTitle2.copy(fontWeight = FontWeight.Bold)
                    },
                )
                // A blank subtitle renders nothing, so it adds neither an empty line nor extra
                // spacing. A long subtitle is cut at two lines.
                if (club.subtitle.isNotBlank()) {
                    Text(
                        text = club.subtitle,
                        style = VelviLinReferenceType.systemSubheadline,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                    )
                }
            }
        }
        if (player) {
            Text(
                text = club.value,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each stat becomes a label only when it is present and greater than zero. For
            // example, wins of 0 and a win rate of 57.6 yield just "WR 58%". The games count is
            // also dropped when the value text already contains "игр", so it is never shown twice.
            rowMetrics(club).forEach { metric ->
                Text(
                    text = metric,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Both projections return nullable text, and a null projection draws no line. The
            // order is fixed: value, metrics, then win, then loss.
            projectedAfterWin(club)?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            projectedAfterLoss(club)?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatusPill("Клуб")
                // The source is matched exactly, so any unrecognised or empty source falls through
                // to the generic external rating label.
                StatusPill(
                    when (club.source) {
                        "velvilin" -> "VelviLin"
                        "gomafia" -> "Рейтинговая система"
                        "mafiauniverse" -> "Турнирная система"
                        else -> "Внешний рейтинг"
                    },
                )
            }
        }
    }
}

/**
 * The modifier order builds the capsule. Clipping first rounds the tinted background, and padding
 * after the background keeps the text inset inside the tint.
 */
@Composable
private fun StatusPill(text: String) {
    Text(
        text = text,
        style = VelviLinReferenceType.systemCaption.copy(fontWeight = FontWeight.SemiBold),
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(velviLinText.copy(alpha = 0.08f))
            .padding(horizontal = 9.dp, vertical = 6.dp),
    )
}

/** Short labels for the row's non-zero statistics. */
fun rowMetrics(club: AndroidStatsRow): List<String> = listOfNotNull(
    club.ratingPoints?.takeIf { it > 0 }?.let { "Рейтинг $it" },
    club.gamesPlayed?.takeIf { it > 0 && !club.value.contains("игр") }?.let { "$it игр" },
    club.wins?.takeIf { it > 0 }?.let { "$it побед" },
    club.winRatePercent?.takeIf { it > 0 }?.let { "WR ${it.roundToInt()}%" },
    club.bestMoveMarks?.takeIf { it > 0 }?.let { "ЛХ $it" },
    club.totalPoints?.takeIf { it > 0 }?.let { "Σ $it" },
    club.averagePoints?.takeIf { it > 0 }?.let { "μ $it" },
)
