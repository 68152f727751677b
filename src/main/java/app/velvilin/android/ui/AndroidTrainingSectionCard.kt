/*
 * Renders a tappable card for one learning section, with a fixed-size cover on the left and the
 * section's title and optional description on the right. The cover shows a remote image only when
 * the section's cover media is typed as an image. Otherwise it shows an icon picked from keywords
 * in the section's icon string, and that same icon is passed to the image loader as its fallback.
 * Tapping the card hands the section id to the caller's onOpen callback.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLearningSection

@Composable
fun AndroidTrainingSectionCard(
    section: AndroidLearningSection,
    onOpen: (String) -> Unit
) {
    // The click lambda is remembered with both section and onOpen as keys, so it is rebuilt only
    // when either one changes; leaving onOpen out of the keys would keep a stale callback.
    val open = remember(section, onOpen) { { onOpen(section.id) } }
    VelviLinCard(
        modifier = Modifier.testTag(AndroidUiTags.trainingSection(section.id)),
        onClick = open
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            AndroidTrainingSectionCover(section)
            // weight(1f) gives the text column whatever width is left after the fixed 76dp cover
            // and the 14dp spacing.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(section.title, style = MaterialTheme.typography.titleMedium)
                // A blank description is skipped, so no empty Text adds an extra 7dp gap under the
                // title.
                if (section.description.isNotBlank()) {
                    Text(section.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
private fun AndroidTrainingSectionCover(section: AndroidLearningSection) {
    val shape = RoundedCornerShape(14.dp)
    // Declared once so the same icon serves both the no-image branch and the remote image's
    // fallback.
    val fallbackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = fallbackImageVector(section),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    Box(
        modifier = Modifier
            .size(width = 76.dp, height = 64.dp)
            .clip(shape)
            .testTag(AndroidUiTags.trainingSection(section.id) + "_cover"),
        contentAlignment = Alignment.Center
    ) {
        // The type check ignores case, so "IMAGE" also counts; null media or any other type yields
        // null and the icon branch.
        val coverImage = section.coverMedia?.takeIf { media -> media.type.equals("image", ignoreCase = true) }
        if (coverImage == null) {
            fallbackIcon()
        } else {
            AndroidRemoteImage(
                url = coverImage.url,
                contentDescription = coverImage.title.ifBlank { section.title },
                modifier = Modifier.size(width = 76.dp, height = 64.dp),
                contentScale = ContentScale.Crop,
                fallback = fallbackIcon
            )
        }
    }
}

private fun fallbackImageVector(section: AndroidLearningSection): ImageVector {
    val icon = section.icon
    // Checks run in order and the first substring match wins, so "handbook" contains "book" and
    // gets MenuBook, not PanTool; a string with no keyword gets School.
    return when {
        icon.contains("book", ignoreCase = true) -> Icons.AutoMirrored.Filled.MenuBook
        icon.contains("hand", ignoreCase = true) -> Icons.Filled.PanTool
        icon.contains("quote", ignoreCase = true) -> Icons.Filled.ChatBubble
        icon.contains("moon", ignoreCase = true) -> Icons.Filled.DarkMode
        icon.contains("shield", ignoreCase = true) -> Icons.Filled.VerifiedUser
        icon.contains("person", ignoreCase = true) -> Icons.Filled.Groups
        else -> Icons.Filled.School
    }
}
