/*
 * Shows a card with up to five upcoming evenings of one club. The list is fetched through
 * VelviLinEventsApi on a plain background thread and posted back to the main looper, where it is
 * written into Compose state so the card recomposes.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinEventsApi
import app.velvilin.android.network.formatEventWhen

@Composable
internal fun AndroidRatingClubEvenings(clubId: String) {
    // Null means the load has not finished, and an empty list means either no evenings or a failed
    // fetch.
    var events by remember { mutableStateOf<List<AndroidUpcomingEvent>?>(null) }
    val currentClubId by rememberUpdatedState(clubId)
    LaunchedEffect(clubId) {
        // Load off the main thread, then publish the result back on it.
        Thread {
            // getOrDefault turns any failure into an empty list, so errors show the same text as a
            // club without evenings.
            val loaded = VelviLinEventsApi().fetchClub(clubId).getOrDefault(emptyList())
            Handler(Looper.getMainLooper()).post { if (clubId == currentClubId) events = loaded }
        }.start()
    }

    VelviLinCard(modifier = Modifier.testTag("rating_club_evenings"), tone = VelviLinCardTone.Ios) {
        Text("Вечера клуба", style = VelviLinReferenceType.headline)
        when {
            events == null -> Text("Загружаем вечера.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.subheadline)
            // The !! is only reached after the null branch above has been ruled out.
            events!!.isEmpty() -> Text("Ближайших вечеров нет.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.subheadline)
            else -> events!!.take(5).forEach { event ->
                Text(event.title, style = VelviLinReferenceType.subheadline)
                Text("${formatEventWhen(event.scheduledAt)} · ${event.city}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.caption)
            }
        }
    }
}
