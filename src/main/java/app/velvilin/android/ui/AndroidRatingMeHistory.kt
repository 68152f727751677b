/*
 * Shows a card of recent games, using the preview stats if given or else fetching them in the
 * background, and draws nothing until stats exist.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidPersonalStats
import app.velvilin.android.network.fetchPersonalStats

@Composable
fun AndroidRatingMeHistory(token: String, preview: AndroidPersonalStats? = null) {
    var statsState by remember { mutableStateOf(preview) }
    LaunchedEffect(token, preview) {
        // The fetch runs off the main thread and the result is posted back to the main looper; a
        // failed fetch yields null through getOrNull, so the card stays hidden.
        if (preview != null) statsState = preview else Thread { val result = fetchPersonalStats(token).getOrNull(); Handler(Looper.getMainLooper()).post { statsState = result } }.start()
    }
    val loaded = statsState ?: return
    VelviLinCard(Modifier.testTag("rating_me_history")) {
        Text("История игр", style = MaterialTheme.typography.titleMedium)
        // Qualified players see their place only when rank is non-null.
        if (!loaded.isQualified) Text("До квалификации: ${loaded.gamesUntilQualified} игр", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else loaded.rank?.let { Text("Место $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Shows at most ten games, with positive deltas given a plus sign; a blank club and a loss
        // drop out, so a loss titled X with delta -1.5 shows "X · -1.5".
        if (loaded.history.isEmpty()) Text("После первой игры здесь появится история.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else loaded.history.take(10).forEach { g -> val delta = if (g.ratingDelta > 0.0) "+${g.ratingDelta}" else "${g.ratingDelta}"; val title = g.title.ifBlank { "Игра" }; val club = g.clubName.takeIf { it.isNotBlank() }; val win = if (g.isWinner) "победа" else null; Text(listOf(title, club, win, delta).filterNotNull().joinToString(" · ")) }
    }
}
