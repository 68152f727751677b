/*
 * Draws a circular badge holding up to two uppercase letters taken from the title, with the remote
 * logo drawn over them in the same circle. A logoBackground of exactly "light" gives a pale fill
 * with the theme's primary text colour; any other value gives black with white text.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AndroidIdentityMark(
    title: String,
    tag: String = "identity_mark",
    logoUrl: String = "",
    logoBackground: String = "dark",
    size: Int = 36,
) {
    val light = logoBackground == "light"
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(if (light) Color(0xFFF7F8FC) else Color.Black)
            .then(if (tag.isBlank()) Modifier else Modifier.testTag(tag)),
        contentAlignment = Alignment.Center,
    ) {
        // For example, "  ab cd" trims to "ab cd" and becomes "AB"; a blank or all-space title
        // falls back to "MS".
        val initials = title.trim().take(2).uppercase().ifBlank { "MS" }
        Text(
            initials,
            color = if (light) MaterialTheme.colorScheme.primary else Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
        // Box stacks later children on top, so the logo paints over the initials, and Fit keeps
        // the whole logo inside the circle.
        AndroidIdentityPhoto(url = logoUrl, contentScale = ContentScale.Fit)
    }
}
