/*
 * Shows a profile card with the current notification permission status. When the status is
 * undetermined, the card offers a button to turn notifications on. The status string starts as
 * statusOverride or as the push helper's authorization status. It is then set locally after each
 * permission outcome, so the card recomposes without querying the helper again.
 */
package app.velvilin.android.ui

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.push.androidPushAuthorizationStatus
import app.velvilin.android.push.androidPushStatusText
import app.velvilin.android.push.completeAndroidPushPermission
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidProfilePushCard(session: AndroidSession, statusOverride: String? = null) {
    val context = LocalContext.current
    // Keyed on statusOverride, so a new override resets the state. A non-null override never
    // queries the helper; for example, passing "denied" shows the settings hint straight away.
    var status by remember(statusOverride) { mutableStateOf(statusOverride ?: androidPushAuthorizationStatus(context)) }
    // Runs once the user answers the system dialog. The push helper gets the session and the
    // granted flag before the local status flips, which hides the button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        completeAndroidPushPermission(context, session, granted)
        status = if (granted) "authorized" else "denied"
    }
    VelviLinCard(modifier = Modifier.testTag("profile_push")) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(velviLinBlue.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // The description is null because the title text beside the icon already names the
                // card.
                Icon(Icons.Filled.Notifications, contentDescription = null, tint = velviLinCyan, modifier = Modifier.size(20.dp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Уведомления VelviLin", style = MaterialTheme.typography.titleSmall)
                Text(androidPushStatusText(status), style = MaterialTheme.typography.bodySmall, color = velviLinMuted)
            }
        }
        // Only "not_determined" and "denied" add content below the header. "authorized" and any
        // other value show just the icon and text row.
        when (status) {
            "not_determined" -> VelviLinPrimaryButton(
                title = "Включить",
                modifier = Modifier.testTag("profile_push_enable"),
                onClick = {
                    if (Build.VERSION.SDK_INT >= 33 && context is Activity) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        completeAndroidPushPermission(context, session, true)
                        status = "authorized"
                    }
                },
            )
            "denied" -> Text("Включить можно в настройках телефона.", style = MaterialTheme.typography.bodySmall, color = velviLinMuted)
        }
    }
}
