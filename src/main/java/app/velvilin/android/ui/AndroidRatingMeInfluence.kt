/*
 * Shows a card of up to five club visits, taken from the passed list or fetched with the token.
 * The effect keyed on token and visits either copies the list into local state or starts a
 * background load that posts its result back. While that state is null a loading text shows, an
 * empty list shows a placeholder, and otherwise each visit gets one line.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidMyClubVisit
import app.velvilin.android.network.fetchMyClubInfluence

@Composable
fun AndroidRatingMeInfluence(token: String, visits: List<AndroidMyClubVisit>? = null) {
    // Null means not loaded yet, which the when below treats as the loading case.
    var rows by remember { mutableStateOf(visits) }
    LaunchedEffect(token, visits) {
        if (visits != null) {
            rows = visits
            return@LaunchedEffect
        }
        // Load on a background thread and publish the result on the main thread
        Thread {
            // A failed fetch becomes an empty list, so the card shows the placeholder instead of
            // staying in loading.
            val loaded = fetchMyClubInfluence(token).getOrDefault(emptyList())
            // The state write is posted to the main looper rather than made from the worker
            // thread.
            Handler(Looper.getMainLooper()).post { rows = loaded }
        }.start()
    }
    VelviLinCard(modifier = Modifier.testTag("rating_me_influence")) {
        Text("Карта клубов", style = MaterialTheme.typography.titleMedium)
        when {
            rows == null -> Text("Собираем карту.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            rows!!.isEmpty() -> Text("После первой игры здесь появится клуб.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> rows!!.take(5).forEach { visit ->
                val parts = listOfNotNull(
                    visit.clubName,
                    visit.games.takeIf { it > 0 }?.let { "$it игр" },
                    visit.position.takeIf { it > 0 }?.let { "место $it" },
                )
                // Zero games or position are left out, so a visit with 3 games and position 0
                // shows only its club name and "3 игр".
                Text(parts.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
