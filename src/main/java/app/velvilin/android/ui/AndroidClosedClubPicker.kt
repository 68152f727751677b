/*
 * Shows a dialog that lists clubs, filtered by a search field, and passes the tapped club to
 * onChoose. The confirm button and outside dismissal both call onDismiss. The query lives in
 * remembered state, so each edit recomposes the dialog and recomputes the filtered list.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.client.events.ClosedTableClubPolicy

@Composable
fun AndroidClosedClubPicker(
    clubs: List<AndroidHomeClubOption>,
    selectedId: String,
    homeId: String,
    onChoose: (AndroidHomeClubOption) -> Unit,
    onDismiss: () -> Unit,
) {
    val query = remember { mutableStateOf("") }
    // The policy works on the shared club type, so its results are mapped back to the Android
    // options by id.
    val allClubs = clubs.map { it.sharedClub() }
    // Ids of the clubs that match the current search query
    val results = ClosedTableClubPolicy.options(null, allClubs).let { first ->
        ClosedTableClubPolicy.search(first, query.value)
    }.map { it.id }.toSet()
    // Filtering the original list keeps the order of clubs, not the order of the search results,
    // and yields the objects handed to onChoose.
    val visible = clubs.filter { it.id in results }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(velviLinActionClose) } },
        title = { Text("Выбрать клуб") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                VelviLinField(query.value, { query.value = it }, label = "Название или город")
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Rows are keyed by id, so ids must be unique because LazyColumn rejects
                    // duplicate keys.
                    items(visible, key = { it.id }) { club ->
                        ClubChoiceRow(
                            club = club,
                            homeId = homeId,
                            selected = club.id == selectedId,
                            onClick = { onChoose(club) },
                        )
                    }
                }
                // This message also shows when clubs is empty.
                if (visible.isEmpty()) {
                    Text("Клубы не найдены")
                }
            }
        },
    )
}

/** One club in the picker: its mark, name and city, the home-club badge and a check when chosen. */
@Composable
private fun ClubChoiceRow(
    club: AndroidHomeClubOption,
    homeId: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp)
            .testTag("games_closed_club_option_${club.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AndroidIdentityMark(club.name, logoUrl = club.logoUrl, logoBackground = club.logoBackground)
        Column(Modifier.weight(1f)) {
            Text(club.name, style = MaterialTheme.typography.titleSmall)
            if (club.city.isNotBlank()) Text(club.city, style = MaterialTheme.typography.bodySmall)
            if (club.id.equals(homeId, ignoreCase = true)) {
                Text("Мой клуб", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (selected) Text("✓", color = MaterialTheme.colorScheme.primary)
    }
}
