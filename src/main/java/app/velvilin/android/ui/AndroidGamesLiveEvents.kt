/*
 * Shows one live event as a timeline row whose test tag is built from the event's id.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.velvilin.android.network.AndroidLiveEvent

@Composable
fun AndroidGamesLiveEventRow(event: AndroidLiveEvent, rolesVisible: Boolean) {
    AndroidLiveTimelineRow(
        event = event,
        rolesVisible = rolesVisible,
        modifier = Modifier.testTag(AndroidUiTags.gamesLiveEvent(event.id)),
    )
}
