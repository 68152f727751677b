/*
 * Fills the parent's whole area with the remote image at the given URL, cropping by default and
 * passing null as its second argument.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

@Composable
fun AndroidIdentityPhoto(
    url: String,
    contentScale: ContentScale = ContentScale.Crop,
) {
    AndroidRemoteImage(
        url,
        null,
        modifier = Modifier.fillMaxSize(),
        contentScale = contentScale,
    )
}
