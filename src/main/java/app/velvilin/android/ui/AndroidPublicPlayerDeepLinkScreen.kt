/*
 * Shows the public profile of a player opened from a deep link. It loads the profile by player id
 * and switches between the player card, a loading spinner and an error view with a retry button. A
 * store created for each player id holds the loaded profile, the loading flag, the requested id
 * and any error text. A launched effect starts the load, and disposing of the store cancels its
 * work. The card appears only when the store's profile belongs to the current id, so a profile
 * left over from another id is never shown.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.LiveAndroidPublicPlayerProfileRepository
import app.velvilin.android.session.AndroidPersonalSocialOwner
import app.velvilin.android.session.AndroidPublicPlayerProfileStore
import app.velvilin.android.session.AndroidSession

import kotlinx.coroutines.launch

@Composable
internal fun AndroidPublicPlayerDeepLinkScreen(
    playerId: String,
    session: AndroidSession?,
    owner: AndroidPersonalSocialOwner?,
    onBack: () -> Unit,
) {
    // The store is keyed on playerId, so a new id builds a fresh store with its own repository and
    // the old store is disposed.
    val store = remember(playerId) {
        AndroidPublicPlayerProfileStore(repository = LiveAndroidPublicPlayerProfileRepository())
    }
    val scope = rememberCoroutineScope()
    // The id comparison ignores case, so a link whose id differs only in letter case still shows
    // the card.
    val profile = store.profile?.takeIf { it.requestedPlayerId.equals(playerId, ignoreCase = true) }
    // The load reruns whenever playerId or the store changes, and the coroutine is cancelled when
    // this screen leaves composition.
    LaunchedEffect(playerId, store) { store.load(playerId) }
    // cancel runs when the store leaves composition or is replaced by a store for another id.
    DisposableEffect(store) {
        onDispose { store.cancel() }
    }
    // While this screen is composed, the system back action goes to onBack.
    BackHandler(onBack = onBack)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = velviLinBackground,
    ) {
        if (profile != null) {
            AndroidPublicPlayerCardScreen(
                playerId = profile.playerId,
                fallbackNickname = profile.nickname,
                avatarUrl = profile.avatarUrl,
                onBack = onBack,
                session = session,
                personalSocialOwner = owner,
            )
        } else if (store.isLoading || store.requestedPlayerId != playerId) {
            // The spinner also shows before the store has recorded this id as requested, so the
            // first frame before the load starts shows loading rather than an error.
            Column(
                modifier = Modifier.fillMaxSize().testTag("public_player_link.loading"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text(
                    text = "Загружаем профиль…",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(24.dp)
                    .testTag("public_player_link.error"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A generic message is shown when the store holds no error text.
                Text(store.error ?: "Публичный профиль недоступен.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                VelviLinSecondaryButton(
                    text = "Повторить",
                    onClick = { scope.launch { store.load(playerId) } },
                    modifier = Modifier.padding(top = 12.dp),
                )
                VelviLinInlineAction(
                    title = "Назад",
                    onClick = onBack,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
