/*
 * Shows an event's poster in one of three states: the loaded image, a spinner while loading, or an
 * error message with a retry button. The bitmap state comes from rememberPosterBitmap, keyed by
 * the poster URL and a retry counter. Tapping the loaded image sets a flag that shows a
 * full-screen preview alongside the inline poster.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidUpcomingEvent

@Composable
fun AndroidEventDetailsPoster(event: AndroidUpcomingEvent) {
    // Keyed on posterUrl, so switching to another event's poster resets the counter to 0. Each
    // retry increments it, which changes the key passed to rememberPosterBitmap.
    var retryKey by remember(event.posterUrl) { mutableIntStateOf(0) }
    val state = rememberPosterBitmap(event.posterUrl, retryKey)
    // Also reset when posterUrl changes, so a new poster never starts in preview.
    var preview by remember(event.posterUrl) { mutableStateOf(false) }
    // Converted once per bitmap instance rather than on every recomposition, and null while no
    // bitmap is loaded.
    val imageBitmap = remember(state.bitmap) { state.bitmap?.asImageBitmap() }
    // The preview receives the same converted bitmap and clears the flag when dismissed.
    if (preview) {
        AndroidEventPosterPreview(imageBitmap, event.posterUrl) { preview = false }
    }
    val bitmap = state.bitmap
    if (bitmap != null) {
        // Height follows the bitmap's own proportions: a 1200×800 bitmap gives a ratio of 1.5, so
        // Fit shows the whole poster. The imageBitmap value cannot be null here because it was
        // remembered from this same non-null state.bitmap.
        Image(
            bitmap = requireNotNull(imageBitmap),
            contentDescription = "Афиша вечера. Нажмите, чтобы открыть просмотр и увеличить",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(bitmap.width.toFloat() / bitmap.height.toFloat())
                .clip(RoundedCornerShape(20.dp))
                .clickable(
                    onClickLabel = "Открыть афишу на весь экран",
                    role = Role.Button,
                ) { preview = true }
                .testTag("games.details.poster"),
            contentScale = ContentScale.Fit,
        )
        return
    }

    // No bitmap and loading still in progress, so a fixed 1.45 ratio box keeps space reserved for
    // the spinner.
    if (!state.finished) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.45f),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }
    // Reached only when loading finished without producing a bitmap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("games.details.poster.error"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Не удалось загрузить афишу", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The 48dp minimum height gives the retry button a standard touch-target size.
        TextButton(
            onClick = { retryKey += 1 },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("games.details.poster.retry"),
        ) { Text("Повторить") }
    }
}
