/*
 * Builds the rating section selector from every AndroidRatingTab entry, in declaration order.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidRatingSectionBar(selected: AndroidRatingTab, onSelect: (AndroidRatingTab) -> Unit) {
    // Each pill's label and test tag come from that tab's own fields.
    VelviLinPills(AndroidRatingTab.entries.toList(), selected, onSelect, { it.title }, { it.testTag }, modifier = Modifier.testTag("rating_sections"), true)
}
