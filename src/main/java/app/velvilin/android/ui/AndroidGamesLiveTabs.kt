/*
 * Shows every AndroidLiveFeedTab entry, in declaration order, as a scrollable row of pills. It
 * keeps no state of its own, so the caller holds the selected tab and updates it through onSelect.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidGamesLiveTabs(
    selected: AndroidLiveFeedTab,
    onSelect: (AndroidLiveFeedTab) -> Unit,
) {
    VelviLinPills(
        items = AndroidLiveFeedTab.entries.toList(),
        selected = selected,
        onSelect = onSelect,
        label = { it.title },
        tag = { it.testTag },
        modifier = Modifier.testTag("games_live_tabs"),
        scrollable = true,
    )
}
