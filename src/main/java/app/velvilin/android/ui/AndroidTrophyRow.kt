/*
 * Lays out trophies as fixed-width tiles in one horizontally scrolling row. Each tile's
 * background, icon, tint and text colour all switch on the unlocked flag: a gold-tinted tile with
 * a trophy when unlocked, and a raised tile with a muted lock otherwise.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A scrolling row of trophies, each given as (title, unlocked, test tag); a blank tag adds none. */
@Composable
fun AndroidTrophyRow(items: List<Triple<String, Boolean, String>>) {
    // Every tile is a fixed 96 dp wide, so a list wider than the screen scrolls instead of
    // squeezing tiles; rememberScrollState keeps the offset across recompositions.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The Triple is destructured by position as (title, unlocked, tag). In the tile's modifier
        // chain, clip comes before background so the fill is rounded, and padding comes after it
        // so the padded edge is coloured too.
        items.forEach { (title, unlocked, tag) ->
            Column(
                modifier = Modifier
                    .width(96.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (unlocked) velviLinGold.copy(alpha = 0.14f) else velviLinSurfaceRaised)
                    .then(if (tag.isNotBlank()) Modifier.testTag(tag) else Modifier)
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon and its tint follow the same flag: a gold trophy when unlocked, a muted
                // lock when locked.
                Icon(
                    if (unlocked) Icons.Filled.EmojiEvents else Icons.Filled.Lock,
                    contentDescription = null,
                    tint = if (unlocked) velviLinGold else velviLinMuted,
                    modifier = Modifier.size(28.dp),
                )
                // At most two centred lines: a longer title ends in an ellipsis rather than
                // growing the tile further.
                Text(
                    title,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (unlocked) MaterialTheme.colorScheme.onSurface else velviLinMuted,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
