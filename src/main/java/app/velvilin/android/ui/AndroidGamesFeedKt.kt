package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.isRegistered

/** The slice of the loaded list the selected feed renders. Upcoming is the
 *  whole list as loaded; Mine is only the events this identity has signed
 *  up to.
 *
 *  A signed-in user is filtered through the network-layer registration
 *  predicate on the userId alone. Without a userId the nickname is the
 *  fallback: a non-blank nickname matched against the event's going list. */
fun List<AndroidUpcomingEvent>.forFeed(
  feed: AndroidGamesFeed,
  userId: String?,
  nickname: String,
): List<AndroidUpcomingEvent> {
  // Returns the same list instance, not a filtered copy.
  if (feed == AndroidGamesFeed.Upcoming) return this
  return filter { event ->
    if (userId != null) {
      // A signed-in user is matched by userId only; the nickname is ignored.
      event.isRegistered(userId)
    } else {
      // A blank nickname never matches, so Mine is empty when there is neither a userId nor a
      // nickname.
      nickname.isNotBlank() && event.going.contains(nickname)
    }
  }
}

/** Two-way feed switch built on the shared pill row. */
@Composable
fun AndroidGamesFeedPills(selected: AndroidGamesFeed, onSelect: (AndroidGamesFeed) -> Unit) {
  // Pills follow the enum declaration order.
  VelviLinPills(
    items = AndroidGamesFeed.entries.toList(),
    selected = selected,
    onSelect = onSelect,
    label = { it.title },
    tag = { AndroidUiTags.gamesFeed(it.id) },
    modifier = Modifier.testTag("games_feed"),
    scrollable = true,
  )
}
