/*
 * Shows a club card with up to five standings, either from a supplied table or from one fetched on
 * a background thread. The remembered rows state is what the card draws: null means still loading,
 * and an empty standings list means nothing to show. A failed fetch is swapped for an empty table,
 * so the card shows the empty message, not an error.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidClubInfluence
import app.velvilin.android.network.fetchClubInfluence
import java.util.concurrent.atomic.AtomicInteger

@Composable
fun AndroidRatingClubInfluence(
    clubId: String,
    title: String,
    table: AndroidClubInfluence? = null,
) {
    // Remembered with no key, so its first value comes only from the first composition; later
    // tables reach it through the effect below.
    val rows = remember { mutableStateOf(table) }
    // Counts effect runs so that only the newest one may write its fetched table.
    val latestRequest = remember { AtomicInteger() }
    // Reruns whenever clubId or the supplied table changes.
    LaunchedEffect(clubId, table) {
        val request = latestRequest.incrementAndGet()
        if (table != null) {
            rows.value = table
        } else {
            // Fetch on a background thread and post the result back to the main thread.
            Thread {
                // A failed fetch becomes an empty standings list rather than staying null.
                val loaded = fetchClubInfluence(clubId, title).getOrElse {
                    AndroidClubInfluence(0, emptyList())
                }
                // The state write is posted to the main looper so it happens on the UI thread.
                Handler(Looper.getMainLooper()).post {
                    if (latestRequest.get() == request) {
                        rows.value = loaded
                    }
                }
            }.start()
        }
    }

    VelviLinCard(
        modifier = Modifier.testTag("rating_club_influence"),
        tone = VelviLinCardTone.Ios,
    ) {
        Text(
            text = "Стол клуба",
            style = VelviLinReferenceType.headline,
        )
        val state = rows.value
        when {
            state == null -> {
                Text(
                    text = "Считаем влияние…",
                    style = VelviLinReferenceType.subheadline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            state.standings.isEmpty() -> {
                Text(
                    text = "Стол пока свободен.",
                    style = VelviLinReferenceType.subheadline,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> {
                // Lists only the first five rows in list order; the number shown is each row's own
                // position, not its index.
                state.standings.take(5).forEach { row ->
                    Text(
                        text = "${row.position}. ${row.name} · ${row.points}",
                        style = VelviLinReferenceType.subheadline,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
