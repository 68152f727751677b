/*
 * Opens a club's games web session in an external viewer. The API call runs on a new thread, and
 * its result is posted to the main handler, which starts a VIEW intent on success or calls
 * onFailure on error.
 */
package app.velvilin.android

import android.content.Intent
import android.net.Uri
import android.os.Handler

import androidx.activity.ComponentActivity

import app.velvilin.android.network.VelviLinClubApi

fun launchClubOs(
    activity: ComponentActivity,
    token: String,
    clubId: String,
    main: Handler,
    onFailure: () -> Unit,
) {
    Thread {
        val result = VelviLinClubApi().createGamesWebSession(token, clubId)
        main.post {
            result.onSuccess {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            }
            result.exceptionOrNull()?.let { onFailure() }
        }
    }.start()
}
