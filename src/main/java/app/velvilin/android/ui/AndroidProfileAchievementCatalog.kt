/*
 * Shows a trophy card built from achievement snapshots, passing each visible item's title, unlock
 * state and test tag to AndroidTrophyRow; an empty list renders nothing.
 */
package app.velvilin.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot

@Composable
fun AndroidProfileAchievementCatalog(items: List<PlayerAchievementSnapshot>) {
  if (items.isEmpty()) return
  val unlocked = items.count { it.isUnlocked }
  // Hidden entries show only once unlocked but still count in the total: 5 items with 1 hidden and
  // locked gives four shown.
  val visible = items.filterNot { it.isHidden && !it.isUnlocked }
  VelviLinCard(Modifier.testTag("profile_achievement_catalog")) {
    Text("Трофеи", style = MaterialTheme.typography.titleMedium)
    Text(
      "$unlocked из ${items.size} открыто",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    AndroidTrophyRow(
      visible.map { Triple(it.title, it.isUnlocked, AndroidUiTags.profileAchievement(it.id)) },
    )
  }
}
