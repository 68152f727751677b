/*
 * Renders the nicknames already going to an event as a titled card of wrapping capsules. Each
 * capsule holds an identity mark and the nickname, followed by an arrival time when the map has
 * one. An empty list draws nothing, so callers can invoke it without checking first.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

private val Capsule = RoundedCornerShape(20.dp)

/** Кто уже идёт — compact avatar capsules, one per nickname. Nothing is
 *  drawn when the list is empty.
 *
 *  [arrivalTimes] adds «· К N» after the nickname when a value is known
 *  for it. */
@Composable
fun AndroidGamesGoing(nicks: List<String>, arrivalTimes: Map<String, String> = emptyMap()) {
  // Returning here leaves out the card and its title, instead of drawing an empty card.
  if (nicks.isEmpty()) return
  VelviLinCard {
    Text("Кто уже идёт", style = MaterialTheme.typography.titleMedium)
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      for (nick in nicks) {
        val time = arrivalTimes[nick]
        // If the map holds "19:30" for a nickname, the suffix is " · К 19:30". A nickname missing
        // from the map gets an empty suffix, so the label is the bare nickname.
        val suffix = time?.let { " · К $it" }.orEmpty()
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(7.dp),
          modifier = Modifier
            .clip(Capsule)
            .background(Color.White.copy(alpha = 0.07f))
            .padding(horizontal = 11.dp, vertical = 7.dp)
            .testTag(AndroidUiTags.gamesGoing(nick)),
        ) {
          AndroidIdentityMark(nick, "", sizeDp = 26)
          // The text is one line with an ellipsis and no soft wrap, so a long nickname plus suffix
          // is cut short instead of making the capsule taller.
          Text(
            nick + suffix,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
          )
        }
      }
    }
  }
}
