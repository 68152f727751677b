/*
 * Renders a fixed-width badge for an upcoming event, stacking the club's identity mark above the
 * weekday, day number, month and start time. The scheduled time is parsed once, and each label
 * formats that same value with its own pattern in a fixed Russian locale. One shared shape both
 * clips the gradient background and outlines the border, so the fill and the outline follow the
 * same corners.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.parseEventDate

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun AndroidEventDateBadge(event: AndroidUpcomingEvent) {
    // Parsed once here and reused by all four labels below.
    val date = parseEventDate(event.scheduledAt)
    // Fixed locale, so weekday and month names stay Russian whatever the device language is.
    val locale = Locale("ru")
    Column(
        modifier = Modifier
            .width(72.dp)
            .clip(Badge)
            .background(Brush.linearGradient(listOf(velviLinBlue.copy(alpha = 0.16f), Color.White.copy(alpha = 0.04f))))
            .border(1.dp, velviLinBlue.copy(alpha = 0.28f), Badge)
            .padding(vertical = 10.dp)
            .testTag("games_date_badge"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AndroidIdentityMark(event.club, "", event.clubLogoUrl, event.clubLogoBackground)
        // Uppercasing with the same locale applies Russian case rules rather than the device
        // default.
        Text(date.fmt(locale, "EE").uppercase(locale), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold)
        // The pattern "d" has no leading zero, so the fifth shows as 5, not 05.
        Text(date.fmt(locale, "d"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        Text(date.fmt(locale, "MMM"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // "HH" is a 24-hour clock, so 7:30 pm shows as 19:30, inside a rounded pill.
        Text(
            date.fmt(locale, "HH:mm"),
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.1f))
                .padding(horizontal = 9.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Used by both clip and border above, so the outline matches the clipped background.
 */
private val Badge = RoundedCornerShape(22.dp)

// Formats the date with the given pattern; an unparsed date yields an empty string.
private fun Date?.fmt(locale: Locale, pattern: String) = this?.let { SimpleDateFormat(pattern, locale).format(it) }.orEmpty()
