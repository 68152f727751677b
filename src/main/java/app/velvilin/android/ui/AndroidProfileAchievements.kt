/*
 * Renders a trophy card from plain achievement names, or nothing when the list is empty.
 */
package app.velvilin.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidProfileAchievements(achievements: List<String>) {
  if (achievements.isEmpty()) return
  VelviLinCard(Modifier.testTag("profile_achievements")) {
    Text("Трофеи", style = MaterialTheme.typography.titleMedium)
    // Names carry no lock state, so each one shows as unlocked with an empty tag.
    AndroidTrophyRow(achievements.map { Triple(it, true, "") })
  }
}
