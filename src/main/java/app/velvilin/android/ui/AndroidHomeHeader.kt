/*
 * Renders the home screen's identity header: a round gradient avatar with initials beside a text
 * column with the display name and a second line. Every input is a plain string or flag with an
 * empty or false default, and blank checks alone decide which parts appear, so callers can leave
 * out club, city and photo data. When a club name is given, the second line shows the club's logo,
 * name and city; otherwise it shows a short tagline.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AndroidHomeHeader(
    displayName: String,
    clubName: String = "",
    city: String = "",
    logoUrl: String = "",
    logoBackground: String = "dark",
    photoUrl: String = "",
    isGuest: Boolean = false,
) {
    Row(
        Modifier.fillMaxWidth().testTag("home_header"),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Inside this Box the initials come first and the photo second, so a non-blank photoUrl is
        // drawn on top of the initials. Without a photo, the initials show on the violet-to-blue
        // gradient.
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(Brush.linearGradient(listOf(velviLinViolet, velviLinBlue))),
            contentAlignment = Alignment.Center,
        ) {
            // Takes up to two characters, so "anna" gives "AN" and a one-letter name gives one
            // letter. An empty name leaves only the gradient.
            Text(
                displayName.take(2).uppercase(),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.ExtraBold,
                style = VelviLinReferenceType.systemHeadline,
            )
            if (photoUrl.isNotBlank()) AndroidIdentityPhoto(photoUrl)
        }
        // weight(1f) gives this column all the width left after the 52dp avatar and the 14dp gap.
        // That bound is what makes the one-line ellipsis on the name take effect.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                displayName,
                style = VelviLinReferenceType.title2.copy(fontFamily = FontFamily.SansSerif),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank club name shows a tagline picked by isGuest instead of the club row, and
            // city is then never shown.
            if (clubName.isBlank()) {
                Text(
                    if (isGuest) "Игры, клубы и твой прогресс" else "Твой игровой маршрут",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = VelviLinReferenceType.systemSubheadline,
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact value "light" gives the pale tile; any other value, including
                    // the default "dark", gives black. The logo is fitted inside the 20dp rounded
                    // square.
                    Box(
                        Modifier.size(20.dp).clip(RoundedCornerShape(5.dp)).background(if (logoBackground == "light") Color(0xFFF7F8FC) else Color.Black),
                        contentAlignment = Alignment.TopStart,
                    ) { AndroidIdentityPhoto(logoUrl, ContentScale.Fit) }
                    Text(
                        clubName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VelviLinReferenceType.systemSubheadline.copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The middle dot separates the city from the club name and is added only when
                    // a city is given.
                    if (city.isNotBlank()) {
                        Text(
                            "· $city",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            style = VelviLinReferenceType.systemSubheadline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
