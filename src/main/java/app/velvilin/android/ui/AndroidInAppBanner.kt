/*
 * Draws one in-app notification banner as a rounded card below the status bar, with a bell badge,
 * the banner's title and body, and a close icon. A tap anywhere on the card calls onOpen, while
 * the close icon calls onDismiss. Whether the banner is shown, and what happens after either
 * callback, is left to the caller.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvilin.android.push.AndroidInAppBanner

@Composable
fun AndroidInAppBannerCard(
    banner: AndroidInAppBanner,
    onOpen: () -> Unit,
    onDismiss: () -> Unit
) {
    // One shape is shared by the shadow, clip and border so all three follow the same 20dp
    // corners.
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters here: status bar and outer padding come first so they sit outside the
    // shadow and the tap area. Clip precedes background so the fill is rounded. The clickable is
    // applied before the inner 14dp padding, so that padding is tappable too.
    Row(
        modifier = Modifier
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .fillMaxWidth()
            .shadow(
                elevation = 18.dp,
                shape = shape,
                ambientColor = VelviLinBlue.copy(alpha = 0.28f),
                spotColor = VelviLinViolet
            )
            .clip(shape)
            .background(VelviLinSurfaceRaised)
            .border(1.dp, VelviLinCardStroke, shape)
            .clickable(onClick = onOpen)
            .padding(14.dp)
            .testTag("push.banner"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(VelviLinBlue.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the bell as decorative; only the close icon carries
            // a spoken label.
            Icon(
                imageVector = Icons.Filled.Notifications,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = VelviLinCyan
            )
        }
        // weight(1f) gives the text column all width left after the 28dp badge, the 20dp close
        // icon and two 12dp gaps, so long text is ellipsized instead of pushing the close icon
        // out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title is capped at one line and the body at two, which keeps the card's height
            // bounded whatever the banner text is.
            Text(
                banner.title,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                banner.body,
                color = VelviLinMuted,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This icon has its own clickable inside the card's clickable, so a tap on it goes to
        // onDismiss rather than onOpen.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Закрыть",
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onDismiss)
                .testTag("push.banner.dismiss"),
            tint = VelviLinMuted
        )
    }
}
