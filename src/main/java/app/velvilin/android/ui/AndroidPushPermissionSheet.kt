package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.push.AndroidNotificationPrompt

/** One line of the permission sheet: an icon and its promise. */
data class AndroidPushBenefit(val icon: ImageVector, val text: String)

/** Explains push notifications for the prompt; dismissing the sheet counts as "later". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AndroidPushPermissionSheet(
    prompt: AndroidNotificationPrompt,
    onEnable: () -> Unit,
    onLater: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onLater,
        modifier = Modifier.testTag(AndroidUiTags.NotificationPermissionDialog),
        containerColor = velviLinSurface,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp).navigationBarsPadding().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Включить уведомления?",
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                modifier = Modifier.testTag(AndroidUiTags.NotificationPermissionTitle),
            )
            Text(androidPushSubtitle(prompt), style = MaterialTheme.typography.titleSmall, color = velviLinGold)
            Text(defaultPushPrompt(prompt), style = MaterialTheme.typography.bodyMedium, color = velviLinMuted)
            androidPushBenefits.forEach { benefit ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(benefit.icon, contentDescription = null, tint = velviLinCyan, modifier = Modifier.size(20.dp))
                    Text(benefit.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
            VelviLinPrimaryButton(
                title = "Включить",
                onClick = onEnable,
                modifier = Modifier.fillMaxWidth().testTag(AndroidUiTags.NotificationPermissionEnable),
            )
            TextButton(
                onClick = onLater,
                modifier = Modifier.align(Alignment.CenterHorizontally).testTag(AndroidUiTags.NotificationPermissionLater),
            ) { Text("Не сейчас", color = velviLinMuted) }
        }
    }
}
