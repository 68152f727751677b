/*
 * Shows one pill for each live filter value, highlights the selected one and passes taps to
 * onSelect.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.velvilin.android.network.AndroidLiveFilter

@Composable
fun AndroidGamesLiveFilters(
    selected: AndroidLiveFilter,
    onSelect: (AndroidLiveFilter) -> Unit,
) {
    VelviLinPills(
        items = AndroidLiveFilter.entries.toList(),
        selected = selected,
        onSelect = onSelect,
        label = { it.title },
        tag = { AndroidUiTags.liveFilter(it.name) },
        modifier = Modifier.testTag("games_live_filters"),
    )
}
