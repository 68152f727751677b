/*
 * Shows one overlay picked by the layer value: a release dialog, a push-permission sheet, a rating
 * dialog or a banner card. Each branch passes its payload and callbacks through to that overlay's
 * composable.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.velvilin.android.push.AndroidInAppBanner
import app.velvilin.android.push.AndroidNotificationPrompt
import app.velvilin.android.release.AndroidExperienceLayer
import app.velvilin.android.release.AndroidReleasePresentation

@Composable
fun AndroidExperienceOverlays(
    layer: AndroidExperienceLayer?,
    presentation: AndroidReleasePresentation?,
    prompt: AndroidNotificationPrompt?,
    banner: AndroidInAppBanner? = null,
    onOpenUpdate: (String?) -> Unit,
    onDismissRelease: () -> Unit,
    onEnableNotifications: () -> Unit,
    onDismissNotifications: () -> Unit,
    onLikeApp: () -> Unit,
    onDeferRating: () -> Unit,
    onOpenBanner: (AndroidInAppBanner) -> Unit,
    onDismissBanner: () -> Unit = {},
) {
    when (layer) {
        // When the layer is Release but presentation is null, nothing is drawn. The Permission and
        // Banner branches follow the same rule for their payloads.
        AndroidExperienceLayer.Release -> presentation?.let {
            AndroidReleaseExperienceDialog(it, onOpenUpdate, onDismissRelease)
        }
        AndroidExperienceLayer.Permission -> prompt?.let {
            AndroidPushPermissionSheet(it, onEnableNotifications, onDismissNotifications)
        }
        // Rating takes no payload, so selecting it always shows the dialog.
        AndroidExperienceLayer.Rating -> AndroidRatingDialog(onLikeApp, onDeferRating)
        AndroidExperienceLayer.Banner -> banner?.let {
            // The full-size box pins the card to the top centre of the screen.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // onOpen passes the banner being shown to onOpenBanner.
                AndroidInAppBannerCard(
                    banner = it,
                    onOpen = { onOpenBanner(it) },
                    onDismiss = onDismissBanner,
                )
            }
        }
        // A null layer shows no overlay.
        null -> Unit
    }
}
