/*
 * Builds the filter bar for the games discovery screen and the plain helpers behind it.
 * gamesCityUpdate picks the city to apply on start, and forDiscovery applies city, club and day
 * filters to the upcoming feed. The filter composable keeps no filter values of its own: it shows
 * the current city, club and day, reports changes through callbacks, and remembers only whether
 * each choice dialog is open.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidUpcomingEvent

/**
 * A non-blank restored value wins after trimming, any saved value (even empty) blocks the profile
 * fallback, and otherwise the trimmed profile city is used if not blank. Example: initial " Казань
 * " gives "Казань"; initial null with saved "" gives null; both null with profile "  " gives null.
 */
internal fun gamesCityUpdate(initial: String?, saved: String?, profile: String): String? {
    val restored = initial?.trim().orEmpty()
    if (restored.isNotBlank()) return restored
    if (saved != null) return null
    val fromProfile = profile.trim()
    return fromProfile.takeIf(String::isNotBlank)
}

/**
 * Only the Upcoming feed is filtered, by city, then club, then day; every other mode gets the list
 * back unchanged.
 */
internal fun List<AndroidUpcomingEvent>.forDiscovery(
    mode: AndroidGamesFeed,
    city: String,
    club: String,
    day: String,
): List<AndroidUpcomingEvent> =
    if (mode != AndroidGamesFeed.Upcoming) this else inCity(city).inClub(club).inDay(day)

@Composable
fun AndroidGamesDiscoveryFilters(
    events: List<AndroidUpcomingEvent>,
    city: String,
    onCity: (String) -> Unit,
    club: String,
    onClub: (String) -> Unit,
    day: String,
    onDay: (String) -> Unit,
) {
    // Clubs and day pills come from the selected city's events, so they offer choices only within
    // that city; the city dialog uses the full list.
    val cityEvents = events.inCity(city)
    val clubs = eventClubs(cityEvents)
    var cityDialog by remember { mutableStateOf(false) }
    var clubDialog by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        AndroidGamesMenuField("Город", city, Icons.Filled.LocationOn, "games_cities") { cityDialog = true }
        // The club picker is hidden while there is little to choose and the default is selected.
        if (clubs.size > 2 || club != "Все клубы") {
            AndroidGamesMenuField("Клуб", club, Icons.Filled.Groups, "games_clubs") { clubDialog = true }
        }
        AndroidGamesDayPills(eventDays(cityEvents), day, onDay)
    }
    // Picking an item reports it through the callback before closing the dialog; dismissing closes
    // it without calling the callback.
    if (cityDialog) {
        AndroidGamesChoiceDialog(
            "Город",
            eventCities(events),
            city,
            AndroidUiTags::gamesCity,
            {
                onCity(it)
                cityDialog = false
            },
            { cityDialog = false },
        )
    }
    if (clubDialog) {
        AndroidGamesChoiceDialog(
            "Клуб",
            clubs,
            club,
            AndroidUiTags::gamesClub,
            {
                onClub(it)
                clubDialog = false
            },
            { clubDialog = false },
        )
    }
}

@Composable
private fun AndroidGamesMenuField(
    label: String,
    value: String,
    icon: ImageVector,
    tag: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background and clickable so the fill and the press ripple follow the
    // rounded shape; padding after clickable keeps the padded edges inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(VelviLinBlue.copy(alpha = 0.16f))
            .border(1.dp, VelviLinBlue.copy(alpha = 0.45f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, tint = Color.White, modifier = Modifier.size(18.dp))
        // The weighted column takes the remaining width and pushes the arrow to the end, and the
        // value is cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = VelviLinMuted, style = MaterialTheme.typography.labelSmall)
            Text(
                value,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Icon(Icons.Filled.KeyboardArrowDown, null, tint = Color.White.copy(alpha = 0.82f))
    }
}

@Composable
private fun AndroidGamesChoiceDialog(
    title: String,
    items: List<String>,
    selected: String,
    tag: (String) -> String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button only dismisses, so a choice is made only by tapping an item, and onSelect
    // does not close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(velviLinActionClose) } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The list is capped at 360 dp and scrolls past that, and each item gets its own
                // test tag from the tag function.
                items.forEach { item ->
                    TextButton(
                        onClick = { onSelect(item) },
                        modifier = Modifier.fillMaxWidth().testTag(tag(item)),
                    ) {
                        // The check mark is placed by comparing cityKey of the item and of the
                        // selection rather than the raw strings, for the club list as well.
                        Text(if (cityKey(item) == cityKey(selected)) "$item ✓" else item)
                    }
                }
            }
        },
    )
}
