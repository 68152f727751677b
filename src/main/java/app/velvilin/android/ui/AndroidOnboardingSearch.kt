/*
 * Draws the onboarding screen where the user types a game nickname, sees matching closed players
 * and picks one. The query text drives a LaunchedEffect that hands the search function to
 * pollClosedPlayerSearch, whose callback replaces the shown hits. The caller owns sign-in state,
 * the error text and what happens on back or on a pick.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidClosedPlayer

@Composable
fun AndroidOnboardingSearch(
    signingIn: Boolean,
    error: String?,
    onBack: () -> Unit,
    onPickPlayer: (AndroidClosedPlayer) -> Unit,
    search: (String) -> List<AndroidClosedPlayer> = ::searchClosedPlayers,
) {
    // The query is saveable, so it survives recreation; hits are only remembered, and the effect
    // keyed on the restored query refills them.
    var query by rememberSaveable { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<AndroidClosedPlayer>>(emptyList()) }

    // Restarts the search whenever the query text changes.
    LaunchedEffect(query) {
        // The search parameter is passed through unchanged, and each callback result replaces the
        // whole list.
        pollClosedPlayerSearch(query, search = search) { hits = it }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .testTag("onboarding_search"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            TextButton(onClick = onBack, modifier = Modifier.testTag("onboarding_back")) {
                Text("Назад")
            }
        }
        item { Text("Добавьте закрытый аккаунт") }
        item {
            Text(
                "Выберите игрока, которым будете играть. Импорт откроет вашу закрытую карточку — данные останутся на устройстве.",
            )
        }
        item {
            VelviLinField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.testTag("onboarding_query"),
                label = "Игровой ник",
            )
        }
        if (error != null) {
            item {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
        if (signingIn) {
            item { CircularProgressIndicator() }
        }
        // The empty-result message needs at least two characters after trimming, so "a " (trimmed
        // length 1) shows nothing. It is also hidden while signing in.
        if (query.trim().length >= 2 && hits.isEmpty() && !signingIn) {
            item { Text("Совпадения не найдены") }
        }
        // Rows are keyed by player id, so ids must be unique within hits. Clicks are disabled
        // while signing in, which stops a second pick during a running sign-in.
        items(hits, key = { it.id }) { player ->
            Text(
                text = player.nickname,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !signingIn) { onPickPlayer(player) }
                    .testTag(AndroidUiTags.onboardingPlayer(player.id))
                    .padding(vertical = 8.dp),
            )
        }
    }
}
