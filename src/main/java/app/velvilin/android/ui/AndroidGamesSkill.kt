/*
 * Renders a card that pairs an icon with the title and subtitle of the skill insight built from an
 * upcoming event. Nothing is drawn when no insight exists, and the icon is chosen from the event's
 * table strength and attendance counts.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.skillInsight

@Composable
fun AndroidGamesSkill(event: AndroidUpcomingEvent) {
    // If skillInsight returns null, the composable returns before emitting anything, so no empty
    // card takes space.
    val insight = event.skillInsight() ?: return
    // Strength chart when known, sparkle for small tables, group icon otherwise.
    val icon = when {
        // This branch is checked first, so a known strength wins even for a small table.
        event.tableStrength != null -> Icons.Default.ShowChart
        // Both counts must be under 5. For example, 3 registrations and 2 going gives the sparkle,
        // while 3 registrations and 6 going falls through to the group icon.
        event.registrationCount < 5 && event.going.size < 5 -> Icons.Default.AutoAwesome
        else -> Icons.Default.Groups
    }
    // The "games_skill" test tag lets UI tests find this card.
    VelviLinCard(
        modifier = Modifier.testTag("games_skill"),
        tone = VelviLinCardTone.Ios,
        radius = 16.dp,
        spacing = 0.dp,
        padding = 22.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(velviLinBlue.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has a null content description because the title beside it carries the
                // meaning.
                Icon(icon, contentDescription = null, tint = velviLinBlue, modifier = Modifier.size(19.dp))
            }
            // The weight gives the text whatever width the 34dp badge and 12dp gap leave, so long
            // titles wrap instead of pushing the row wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(insight.title, color = Color.White, style = VelviLinReferenceType.headline)
                Text(insight.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.subheadline)
            }
        }
    }
}
