/*
 * Shows a remote image in a centered Box. The url is resolved through velviLinPublicUrl and loaded
 * in a produceState coroutine using the application context. The resulting AndroidRemoteImageState
 * decides what is drawn: a loaded bitmap fills the box, and otherwise the fallback is drawn, with
 * a progress spinner over it only while the load is unfinished.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import app.velvilin.android.network.loadAndroidRemoteImage
import app.velvilin.android.network.velviLinPublicUrl

@Composable
fun AndroidRemoteImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    fallback: @Composable () -> Unit = {}
) {
    val context = LocalContext.current.applicationContext
    val fullUrl = velviLinPublicUrl(url)
    // The load reruns whenever the resolved URL changes. A null URL starts and stays completed, so
    // no spinner ever appears for it.
    val state = produceState(initialValue = AndroidRemoteImageState(completed = fullUrl == null, bitmap = null), key1 = fullUrl) {
        value = if (fullUrl == null) {
            AndroidRemoteImageState(completed = true, bitmap = null)
        } else {
            // A failed load still completes, leaving only the fallback shown
            val bitmap = runCatching { loadAndroidRemoteImage(context, fullUrl) }.getOrNull()
            AndroidRemoteImageState(completed = true, bitmap = bitmap)
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val bitmap = state.value.bitmap
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale
            )
        } else {
            fallback()
            // The fallback and the spinner share the Box and are both centered.
            if (!state.value.completed) {
                CircularProgressIndicator()
            }
        }
    }
}
