/*
 * Renders a Compose card with a club's player and game counts, up to twelve player names and up to
 * eight game entries. Stats come from the preview argument when one is given; otherwise a
 * background thread calls fetchClubStats and posts the result to the main looper. That write to
 * the remembered state recomposes the card, and nothing is drawn until stats exist.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.velvilin.android.network.AndroidClubStats
import app.velvilin.android.network.fetchClubStats

/**
 * Карточка статистики клуба. Показывает preview, если он передан, иначе
 * загружает счётчики и список игроков через fetchClubStats в фоновом потоке.
 */
@Composable
fun AndroidRatingClubStats(clubId: String, title: String, preview: AndroidClubStats? = null) {
    // Seeding the state with preview lets a passed preview show on the first composition, without
    // waiting for the effect.
    val state = remember { mutableStateOf(preview) }
    // A fetch for an earlier club may finish last; only the current club's stats are shown.
    val currentClubId by rememberUpdatedState(clubId)
    // The effect is keyed on clubId and preview, so a change to either restarts it and starts a
    // new load.
    LaunchedEffect(clubId, preview) {
        if (preview != null) {
            state.value = preview
            return@LaunchedEffect
        }
        val thread = Thread {
            // A failed fetch becomes null through getOrNull, which keeps the card hidden.
            val stats = fetchClubStats(clubId, title).getOrNull()
            val handler = Handler(Looper.getMainLooper())
            // Posting to the main looper keeps the state write on the UI thread.
            handler.post { if (clubId == currentClubId) state.value = stats }
        }
        thread.start()
    }
    // Returns early and draws nothing while stats is still null.
    val stats = state.value ?: return
    VelviLinCard(
        modifier = Modifier.testTag("rating_club_stats"),
        tone = VelviLinCardTone.Ios,
    ) {
        Text("Игроки клуба", style = VelviLinReferenceType.headline)
        Text(
            text = "${stats.uniquePlayers} игроков · ${stats.gamesPlayed} игр",
            style = VelviLinReferenceType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        for (player in stats.players.take(12)) {
            Text(
                text = player,
                style = VelviLinReferenceType.subheadline,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The games heading appears only when there is at least one game.
        if (stats.games.isNotEmpty()) {
            Text("Игры клуба", style = VelviLinReferenceType.subheadline, modifier = Modifier.testTag("rating_club_games"))
            for (game in stats.games.take(8)) {
                Text(
                    text = game,
                    style = VelviLinReferenceType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
