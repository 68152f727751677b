/*
 * Renders the club, date and guest-entry part of a closed-table form, holding no state of its own.
 * The caller supplies every value and gets every change back through callbacks: the club card
 * calls onChoose, and the guest field sends edits to onGuestName until onAddGuest is pressed. It
 * emits several sibling elements without a container, so the caller's layout decides how they
 * stack.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.android.network.closedTableDateLabel

@Composable
fun AndroidGamesClosedFields(
    club: AndroidHomeClubOption?,
    homeId: String,
    canChoose: Boolean,
    onChoose: () -> Unit,
    dateMillis: Long,
    guestName: String,
    onGuestName: (String) -> Unit,
    onAddGuest: () -> Unit,
) {
    Text("Клуб", style = MaterialTheme.typography.titleMedium)
    // takeIf passes null instead of the callback when canChoose is false.
    VelviLinCard(modifier = Modifier.testTag("games_closed_club"), onClick = onChoose.takeIf { canChoose }) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (club != null) {
                AndroidIdentityMark(club.name, logoUrl = club.logoUrl, logoBackground = club.logoBackground)
                Column(Modifier.weight(1f)) {
                    Text(club.name, style = MaterialTheme.typography.titleSmall)
                    if (club.city.isNotBlank()) Text(club.city, style = MaterialTheme.typography.bodySmall)
                    // The badge shows only when the ids match ignoring case, so "ABC" and "abc"
                    // count as the same club.
                    if (club.id.equals(homeId, ignoreCase = true)) Text("Мой клуб", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }
            } else {
                // With no club, the placeholder takes the weight, which keeps the chevron at the
                // right edge.
                Text("Выбрать клуб", modifier = Modifier.weight(1f))
            }
            Text("›", style = MaterialTheme.typography.titleLarge)
        }
    }
    Text(closedTableDateLabel(dateMillis), modifier = Modifier.testTag("games_closed_date"))
    VelviLinField(
        value = guestName,
        onValueChange = onGuestName,
        label = "Гость без профиля",
        modifier = Modifier.testTag("games_closed_guest"),
    )
    // The button stays disabled while the name is empty or only whitespace.
    VelviLinSecondaryButton("Добавить гостя", onAddGuest, enabled = guestName.isNotBlank())
}
