/*
 * Builds the header for an upcoming-event card. It shows a club mark with the title and venue
 * line, a date tile, an optional poster thumbnail that opens a full-screen preview, a spotlight
 * line, a row of meta pills and a sign-up count. Two plain helpers turn an AndroidUpcomingEvent
 * into display strings, trimming fields and dropping blank ones so no empty separators or pills
 * appear. AndroidEventHeader holds the only state, a flag for the poster preview, and passes its
 * labels to AndroidEventMetaPills and the going list to AndroidEventGoingPreview.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.network.priceLabel
import app.velvilin.android.network.skillInsight

/**
 * Trims club and city, drops those left empty and joins the rest with a middle dot. Club " Alpha "
 * with city "Kazan" gives "Alpha · Kazan", an empty city gives just "Alpha", and both empty give
 * an empty string.
 */
fun eventVenueLine(event: AndroidUpcomingEvent): String =
    listOf(event.club, event.city).map(String::trim).filter { it.isNotEmpty() }.joinToString(" · ")

/**
 * Collects up to five labels in a fixed order: price, judge, venue name, address and table count.
 * listOfNotNull drops each field that is blank after trimming, and the table count is kept only
 * when above zero, so 3 becomes "3 стол." while 0 adds nothing.
 */
fun eventMetaLabels(event: AndroidUpcomingEvent): List<String> =
    listOfNotNull(
        event.priceLabel().takeIf { it.isNotBlank() },
        event.judgeName.trim().takeIf { it.isNotEmpty() }?.let { "Судья $it" },
        event.venueName.trim().takeIf { it.isNotEmpty() },
        event.address.trim().takeIf { it.isNotEmpty() },
        event.tableCount.takeIf { it > 0 }?.let { "$it стол." },
    )

@Composable
fun AndroidEventHeader(
    event: AndroidUpcomingEvent,
    spotlight: String,
    live: Boolean,
) {
    val insight = event.skillInsight()
    val pill = insight?.pill

    // The flag is remembered per event id and poster URL, so any open preview closes when the card
    // shows another event or the poster changes, instead of carrying over.
    var showPoster by remember(event.id, event.posterUrl) { mutableStateOf(false) }
    // The preview is composed only while the flag is set; its dismiss callback clears the flag,
    // which removes the preview on the next recomposition.
    if (showPoster) {
        AndroidEventPosterPreview(null, event.posterUrl) { showPoster = false }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            AndroidIdentityMark(
                title = event.club,
                logoUrl = event.clubLogoUrl,
                logoBackground = event.clubLogoBackground,
                size = 42,
            )
            // Weight 1 gives the title column the width left after the fixed size-42 identity
            // mark, so long titles wrap rather than push the mark aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    event.title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.testTag("games.card.title.${event.id}"),
                )
                Text(
                    eventVenueLine(event),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("games.card.venue.${event.id}"),
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The date tile takes the remaining width, and its 76dp minimum height matches the
            // poster thumbnail, keeping both boxes level when a poster is present.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                    .heightIn(min = 76.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.DateRange,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        "Дата и время",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        formatEventWhen(event.scheduledAt, event.timezone),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.testTag("games.card.date.${event.id}"),
                    )
                }
            }

            // With a blank poster URL no thumbnail is drawn, and the date tile fills the whole
            // row.
            if (event.posterUrl.isNotBlank()) {
                // Clipping comes before clickable so the ripple follows the rounded corners; the
                // click only sets the flag read above.
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "Открыть афишу на весь экран",
                        ) {
                            showPoster = true
                        }
                        .testTag("games.card.poster.${event.id}"),
                ) {
                    // ContentScale.Fit keeps the whole poster visible inside the 76dp square,
                    // leaving margins rather than cropping.
                    AndroidRemoteImage(
                        url = event.posterUrl,
                        contentDescription = "Афиша вечера",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    // The outer padding moves the badge off the corner, the dark background sits
                    // between the two paddings, and the inner padding frames the 12dp glyph;
                    // reordering these modifiers changes the badge's size and position.
                    Icon(
                        Icons.Default.OpenInFull,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .background(Color.Black.copy(alpha = 0.64f), RoundedCornerShape(8.dp))
                            .padding(3.dp)
                            .size(12.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        // The test tag is attached only when live is true, so tests can detect the live state by
        // this tag.
        Text(
            spotlight,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            modifier = if (live) Modifier.testTag("games_live_badge") else Modifier,
        )
        // Only the price and the skill pill appear here, not the fuller list from eventMetaLabels.
        // A blank price and a null pill are both dropped, and passing the pill as skill lets the
        // row highlight it.
        AndroidEventMetaPills(listOfNotNull(event.priceLabel().takeIf { it.isNotBlank() }, pill), skill = pill)
        AndroidEventGoingPreview(nicks = event.going, count = event.registrationCount)
    }
}

@Composable
fun AndroidEventMetaPills(
    labels: List<String>,
    skill: String? = null,
) {
    // An empty list returns before any FlowRow is composed, so the header column gets no empty
    // slot with spacing.
    if (labels.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // A label is highlighted and tagged when its text equals skill; with skill null no label
        // matches, so every pill uses the muted white color.
        labels.forEach { label ->
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.055f))
                    .padding(horizontal = 9.dp, vertical = 6.dp)
                    .then(if (label == skill) Modifier.testTag("games_skill_pill") else Modifier),
                color = if (label == skill) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun AndroidEventGoingPreview(
    nicks: List<String>,
    count: Int,
) {
    // The line is hidden only when the count is not positive and the nick list is empty. Nicks
    // affect only this check, since the text shows count alone, so count 0 with one nick still
    // shows "0 записались".
    if (count <= 0 && nicks.isEmpty()) return
    Text(
        "$count записались",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}
