/*
 * Asks the controller for an authorized preview URL using the session token, then opens it with
 * the current handler or an ACTION_VIEW intent.
 */
package app.velvilin.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import app.velvilin.android.session.AndroidHistoryImportController
import app.velvilin.android.session.AndroidSession

internal suspend fun openPreviewAction(
    controller: AndroidHistoryImportController,
    session: AndroidSession,
    context: Context,
    openPreviewState: State<((String) -> Unit)?>,
) = controller.openPreview(session.token) { authorizedUrl ->
    val handler = openPreviewState.value
    if (handler != null) {
        handler(authorizedUrl)
    } else {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authorizedUrl))
        context.startActivity(intent)
    }
}
