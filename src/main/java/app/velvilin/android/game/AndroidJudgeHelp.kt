/*
 * Shows a modal dialog with a short list of judging reminders and two full-width buttons: one
 * opens the full instructions in an external viewer, and the other closes the dialog. The caller
 * controls visibility and passes onDismiss, which every close path calls, so the dialog stays up
 * only while the caller keeps composing it.
 */
package app.velvilin.android.game

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.velvilin.android.ui.velviLinBlue

/**
 * Opened with ACTION_VIEW when the full-instructions button is tapped. Changing it changes only
 * that target.
 */
const val JudgeHelpUrl = "https://app.judgehelp.example/help/judge/first-game/"

@Composable
fun AndroidJudgeHelpDialog(onDismiss: () -> Unit) {
    // Read during composition because the click lambda below runs outside composition, where
    // LocalContext cannot be read. The captured context is what launches the viewer.
    val context = LocalContext.current
    // A back press or a tap outside raises onDismissRequest. The dialog hides only if the caller
    // stops composing it in response.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xF2141828))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Инструкция судьи", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // Each string becomes its own bulleted Text, so adding a reminder means adding a list
            // entry. On-screen order follows list order.
            listOf(
                "День: речи по кругу, фолы на местах, выставление в сетке.",
                "Голосование: раздай все голоса живых, попил и подъём стола — отдельные экраны.",
                "Ночь: выстрел или промах, проверки дона и шерифа.",
                "Убитый: лучший ход, уходящая минута, протокол 15 сек.",
            ).forEach { line ->
                Text("• $line", color = Color.White.copy(alpha = 0.82f), fontSize = 13.sp)
            }
            Text(
                text = "Открыть полную инструкцию",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(velviLinBlue)
                    .clickable {
                        // Launches first and then dismisses, so one tap both opens the
                        // instructions and closes this dialog.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(JudgeHelpUrl)))
                        onDismiss()
                    }
                    .padding(14.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            // Uses the same dismiss callback as a back press or an outside tap, so the caller sees
            // a single kind of close event however the dialog was closed.
            Text(
                text = "Закрыть",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .clickable(onClick = onDismiss)
                    .padding(12.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
