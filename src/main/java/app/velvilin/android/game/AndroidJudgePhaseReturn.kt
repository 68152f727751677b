/*
 * Shows a round undo button that opens a confirmation dialog, and calls onConfirm only when the
 * user confirms there. Whether the dialog is open is kept in remembered local state: the button
 * sets it, and every way out of the dialog clears it. The caller does the actual rollback inside
 * onConfirm.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.velvilin.android.ui.VelviLinBlue

@Composable
fun AndroidJudgePhaseReturn(previousTitle: String?, currentTitle: String, onConfirm: () -> Unit) {
    // The return comes before remember, so while previousTitle is null no state is kept. If it
    // becomes non-null again, showDialog starts out false.
    if (previousTitle == null) return
    var showDialog by remember { mutableStateOf(false) }
    // The full-width box only positions the button at the end of its row. It has no click handler
    // of its own.
    Box(modifier = Modifier.fillMaxWidth().padding(end = 12.dp), contentAlignment = Alignment.TopEnd) {
        // The clip comes before clickable, so the ripple is drawn inside the 40 dp circle rather
        // than the square bounds.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(VelviLinBlue.copy(alpha = 0.92f)).clickable { showDialog = true },
            contentAlignment = Alignment.Center,
        ) {
            // Screen readers announce the target phase through previousTitle, because the icon has
            // no visible label.
            Icon(Icons.Filled.Undo, contentDescription = "Вернуться к $previousTitle", modifier = Modifier.size(20.dp), tint = Color.White)
        }
    }
    if (showDialog) {
        // Back press or a tap outside the dialog only closes it and never calls onConfirm.
        Dialog(onDismissRequest = { showDialog = false }) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color(0xF2141828)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The previous title appears in the question and the current title in the warning
                // below it, so the user sees both phases.
                Text("Вернуться к фазе «$previousTitle»?", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text(
                    "Состояние «$currentTitle» будет отменено. Игра восстановится из последней безопасной точки.",
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 13.sp,
                )
                // The dialog is closed before onConfirm runs, so it does not stay open if this
                // composable is still shown afterwards. Because padding follows clickable, the
                // padded area also takes the tap.
                Text(
                    "Вернуться и отменить текущую фазу",
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFB3261E)).clickable { showDialog = false; onConfirm() }.padding(12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                // Staying only closes the dialog, the same as dismissing it.
                Text(
                    "Остаться",
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.08f)).clickable { showDialog = false }.padding(12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
