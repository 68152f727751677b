/*
 * Shows a club owner invite and lets the signed-in user accept it. When no preview is passed in,
 * the effect fetches one by token on a background thread and posts the result back to the main
 * looper. The sheet then shows either a loading line or the club details. Accepting sends the
 * session token with the invite token. On success it refreshes the session, opens the returned
 * workspace URL and dismisses the sheet. Failures from either request go through clubInviteError
 * into the error text.
 */
package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidClubInvitePreview
import app.velvilin.android.network.acceptClubInvite
import app.velvilin.android.network.clubInviteError
import app.velvilin.android.network.previewClubInvite
import app.velvilin.android.session.AndroidSession

/**
 * Opened by the help text button at the bottom of the sheet.
 */
const val ANDROID_OWNER_INVITE_HELP =
    "https://app.clubinvite.example/help/club/owner-invite/"

@Composable
fun AndroidClubInviteSheet(
    token: String,
    session: AndroidSession?,
    preview: AndroidClubInvitePreview? = null,
    onDismiss: () -> Unit,
    onRefreshSession: () -> Unit = {},
) {
    val context: Context = LocalContext.current
    var loadedPreview by remember { mutableStateOf(preview) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true only when no preview was supplied, so a passed-in preview renders at once
    // without a fetch.
    var isLoading by remember { mutableStateOf(preview == null) }
    var isAccepting by remember { mutableStateOf(false) }
    // Keyed on token and preview. A supplied preview returns early, so the network call runs only
    // when nothing was passed in.
    LaunchedEffect(token, preview) {
        if (preview != null) return@LaunchedEffect
        // The request runs on a plain thread to keep it off the main thread. The Handler posts
        // back to the main looper, so Compose state is written on the UI thread.
        Thread {
            val result = previewClubInvite(token)
            Handler(Looper.getMainLooper()).post {
                isLoading = false
                result.fold(
                    onSuccess = { loadedPreview = it },
                    onFailure = { error = clubInviteError(it) },
                )
            }
        }.start()
    }
    fun accept() {
        val authToken = session?.token
        // With no session token, no request is sent and the user only gets a sign-in message.
        if (authToken == null) {
            error = "Сначала войдите в свой профиль VelviLin, затем снова откройте приглашение."
            return
        }
        isAccepting = true
        // Clears any earlier failure so a retry starts without a stale message.
        error = null
        Thread {
            val result = acceptClubInvite(authToken, token)
            Handler(Looper.getMainLooper()).post {
                isAccepting = false
                // On success the session is refreshed before the workspace opens and the sheet
                // closes last.
                result.fold(
                    onSuccess = { workspaceUrl ->
                        onRefreshSession()
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(workspaceUrl)))
                        onDismiss()
                    },
                    onFailure = { error = clubInviteError(it) },
                )
            }
        }.start()
    }
    VelviLinCard(
        Modifier.padding(20.dp).testTag("club_invite"),
        true,
    ) {
        Text("Приглашение клуба", style = MaterialTheme.typography.headlineSmall)
        // Loading takes priority over the preview. If the fetch failed, both branches are skipped
        // and only the error text below appears.
        when {
            isLoading -> Text(
                "Проверяем приглашение...",
                modifier = Modifier.testTag("club_invite_loading"),
            )
            loadedPreview != null -> {
                Text(
                    "Вас приглашают управлять клубом",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    loadedPreview!!.clubName,
                    modifier = Modifier.testTag("club_invite_name"),
                    style = MaterialTheme.typography.titleLarge,
                )
                // The city line is left out when the preview's city is blank.
                if (loadedPreview!!.city.isNotBlank()) {
                    Text(
                        loadedPreview!!.city,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "После подтверждения вы получите роль владельца. VelviLin откроет кабинет клуба в браузере.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The last argument is false while a request is running or when there is no
                // session. This blocks duplicate accept calls.
                VelviLinPrimaryButton(
                    if (isAccepting) "Открываем…" else "Принять и открыть кабинет",
                    ::accept,
                    Modifier.testTag("club_invite_accept"),
                    !isAccepting && session != null,
                )
                if (session == null) {
                    Text("Сначала войдите в профиль VelviLin и откройте ссылку ещё раз.")
                }
            }
        }
        // Shown in every state, so both preview and accept failures appear under the content.
        error?.let {
            Text(
                it,
                modifier = Modifier.testTag("club_invite_error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        TextButton(
            onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_OWNER_INVITE_HELP)))
            },
        ) { Text("Что такое приглашение владельца") }
        // Disabled during acceptance so the sheet cannot be closed while the request is still
        // running.
        TextButton(onClick = onDismiss, enabled = !isAccepting) { Text("Закрыть") }
    }
}
