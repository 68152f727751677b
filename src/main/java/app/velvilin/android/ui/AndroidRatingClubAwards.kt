/*
 * Shows a club's hall-of-fame card from awards and seasons passed in by the caller, or fetches
 * them when none are passed. Local state holds the rows. LaunchedEffect reruns whenever the club
 * or the inputs change. rememberUpdatedState lets the main-thread callback see the latest clubId,
 * so it can ignore results for a club that is no longer shown.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.velvilin.android.network.AndroidClubAward
import app.velvilin.android.network.AndroidClubSeason
import app.velvilin.android.network.fetchClubHall

@Composable
fun AndroidRatingClubAwards(
    clubId: String,
    title: String,
    awards: List<AndroidClubAward>? = null,
    seasons: List<AndroidClubSeason>? = null,
) {
    // remember has no keys, so this runs only once; later input changes reach the state only
    // through the effect below.
    val awardRows = remember { mutableStateOf(awards) }
    val seasonRows = remember { mutableStateOf(seasons) }
    // A fetch for an earlier club may finish last; only the current club's hall is shown.
    val currentClubId by rememberUpdatedState(clubId)
    LaunchedEffect(clubId, awards, seasons) {
        // Passed-in awards decide the path; seasons passed without awards are ignored and fetched
        // instead.
        if (awards != null) {
            awardRows.value = awards
            seasonRows.value = seasons.orEmpty()
            return@LaunchedEffect
        }
        // No awards passed in: load the hall in the background and publish on the main thread.
        Thread {
            // If the fetch fails, getOrNull returns null, and both row lists become empty rather
            // than staying null.
            val hall = fetchClubHall(clubId, title).getOrNull()
            Handler(Looper.getMainLooper()).post {
                if (clubId != currentClubId) return@post
                awardRows.value = hall?.awards.orEmpty()
                seasonRows.value = hall?.seasons.orEmpty()
            }
        }.start()
    }
    VelviLinCard(modifier = Modifier.testTag("rating_club_awards")) {
        Text("Зал славы", style = MaterialTheme.typography.titleMedium)
        // Until the first fetch is published, these hold the initial parameters, which may be
        // null.
        AndroidRatingClubHallRows(awardRows.value, seasonRows.value)
    }
}
