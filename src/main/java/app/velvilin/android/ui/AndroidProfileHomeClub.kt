/*
 * Shows the user's home club as a profile card that expands into a searchable picker. It starts
 * collapsed unless a club list is passed in. The first tap expands it and, without a supplied
 * list, fetches the club directory on a background thread. The current club comes from the loaded
 * list and falls back to the session's stored name. Choosing a row hands off to pickHomeClub,
 * which reports progress and errors back through the isPicking and errorText state.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.android.network.fetchHomeClubDirectory
import app.velvilin.android.network.visibleHomeClubs
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidProfileHomeClub(
    session: AndroidSession,
    clubs: List<AndroidHomeClubOption>? = null,
    onSaved: (AndroidSession) -> Unit,
) {
    // A supplied list means nothing needs fetching, so the card opens already expanded.
    var expanded by remember { mutableStateOf(clubs != null) }
    var query by remember { mutableStateOf("") }
    // Stays empty until the background fetch posts its result, unless a list was passed in.
    var loadedClubs by remember { mutableStateOf(clubs ?: emptyList<AndroidHomeClubOption>()) }
    var isPicking by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // If the directory is not loaded yet or lacks the session's id, the name falls back to
    // session.homeClubName and no logo is shown.
    val currentClub = loadedClubs.firstOrNull { it.id == session.homeClubId }
    val clubName = currentClub?.name ?: session.homeClubName

    VelviLinCard(
        modifier = Modifier.testTag("profile_home_club"),
        tone = VelviLinCardTone.Ios,
        contentPadding = 16.dp,
        cornerRadius = 22.dp,
        onClick = if (expanded) null else {
            {
                // While expanded, onClick is null, so later taps cannot start another fetch.
                expanded = true
                // Load the directory only when no clubs were supplied.
                if (clubs == null) {
                    // The network call runs on a plain thread so the main thread does not block
                    // while it waits.
                    Thread {
                        val result = fetchHomeClubDirectory()
                        // The state write is posted to the main looper so it happens on the main
                        // thread.
                        Handler(Looper.getMainLooper()).post {
                            // A failed fetch leaves an empty list and sets no error text.
                            loadedClubs = result.getOrDefault(emptyList())
                        }
                    }.start()
                }
            }
        },
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null or blank logoBackground falls back to "dark".
            AndroidIdentityMark(
                title = clubName.ifBlank { "Клуб" },
                logoUrl = currentClub?.logoUrl.orEmpty(),
                logoBackground = currentClub?.logoBackground?.ifBlank { null } ?: "dark",
            )
            Column(modifier = Modifier.weight(1f)) {
                Text("Домашний клуб", style = VelviLinReferenceType.systemHeadline)
                Text(
                    clubName.ifBlank { "Не выбран · нажми, чтобы выбрать" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Only the pickHomeClub callback sets this text.
        errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        if (expanded) {
            VelviLinField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.testTag("profile_home_club_search"),
                label = "Название или город",
            )
            // Every keystroke in the query causes a recomposition, and visibleHomeClubs filters
            // the list again.
            visibleHomeClubs(loadedClubs, query).forEach { club ->
                HomeClubRow(
                    club = club,
                    selectedId = session.homeClubId,
                    busy = isPicking,
                    onPick = {
                        pickHomeClub(session, club, onSaved, { isPicking = it }, { errorText = it })
                    },
                )
            }
        }
    }
}
