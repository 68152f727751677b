/*
 * Loads a poster image inside a composable as observable state, resolving the url through
 * velviLinPublicUrl and restarting the load whenever the resolved url or the retry key changes.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext

import app.velvilin.android.network.loadAndroidRemoteImage
import app.velvilin.android.network.velviLinPublicUrl

import kotlinx.coroutines.ensureActive

@Composable
fun rememberPosterBitmap(url: String, retryKey: Int = 0): PosterBitmapLoadState {
    val context = LocalContext.current.applicationContext
    val resolvedUrl = velviLinPublicUrl(url)
    return key(resolvedUrl, retryKey) {
        // The initial state's flag is true only when the url did not resolve, and the producer
        // then stores a null bitmap.
        produceState(PosterBitmapLoadState(resolvedUrl == null, null), resolvedUrl) {
            val bitmap = resolvedUrl?.let { loadAndroidRemoteImage(context, it) }
            // Drops the result if the keys changed or the composable left while loading.
            ensureActive()
            value = PosterBitmapLoadState(true, bitmap)
        }.value
    }
}
