/*
 * Shows every AndroidTrainingTab entry through VelviLinPills, labelled by title; the caller holds
 * the selected tab and receives picks through onSelect.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidTrainingPills(
    selected: AndroidTrainingTab,
    onSelect: (AndroidTrainingTab) -> Unit,
) {
    // Each tab passes its own testTag, separate from the shared training_pills tag given in the
    // modifier.
    VelviLinPills(
        items = AndroidTrainingTab.entries.toList(),
        selected = selected,
        onSelect = onSelect,
        label = { it.title },
        tag = { it.testTag },
        modifier = Modifier.testTag("training_pills"),
    )
}
