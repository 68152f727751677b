/*
 * Shows a demo-access card for a token. When the token arrives it starts a background connect
 * call, then renders a loading line, the connected session's details or an error message. Its
 * state lives in three remembered values keyed by the token, so a new token resets them and
 * relaunches the effect. A successful session shows a button that opens the judge-mode activity
 * with the session's fields as extras, then calls the dismiss callback.
 */
package app.velvilin.android.game

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import app.velvilin.android.ui.VelviLinCard
import app.velvilin.android.ui.VelviLinPrimaryButton

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun AndroidWeekDemoEntry(token: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var session by remember(token) { mutableStateOf<AndroidWeekDemoSession?>(null) }
    var loading by remember(token) { mutableStateOf(true) }
    var errorText by remember(token) { mutableStateOf<String?>(null) }

    LaunchedEffect(token) {
        // Connect off the main thread, then publish the outcome back on the main looper.
        Thread {
            // runCatching turns any thrown exception into a failed Result, so the thread never
            // crashes and the failure reaches the error branch.
            val result = runCatching { AndroidWeekDemoAccess().connect(token, context) }
            Handler(Looper.getMainLooper()).post {
                loading = false
                result.onSuccess { session = it }
                    .onFailure { error ->
                        val message = error.message.orEmpty()
                        // The message is sorted by substring only. A null message becomes empty
                        // and gets the generic link-and-internet text.
                        errorText = if ("expired" in message || "revoked" in message) {
                            "Срок демо закончился. Попросите новую ссылку."
                        } else {
                            "Не удалось открыть демо. Проверьте ссылку и интернет."
                        }
                    }
            }
        }.start()
    }

    VelviLinCard(
        highlighted = true,
    ) {
        Text("Пробный режим судьи", style = MaterialTheme.typography.headlineSmall)
        if (loading) {
            Text("Проверяем доступ…")
        }
        session?.let { connected ->
            Text("Клуб: ${connected.clubName}")
            // Parses an ISO-8601 instant and formats it in the device's zone as day, month name
            // and 24-hour time. If parsing or formatting fails, the raw string is shown instead.
            val expires = runCatching {
                Instant.parse(connected.expiresAt)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("d MMMM, HH:mm"))
            }.getOrDefault(connected.expiresAt)
            Text("Доступ до $expires. Игра и результат будут видны в общем демо-кабинете клуба.")
            // Starts the activity before dismissing, so the session's values are copied into the
            // intent first.
            VelviLinPrimaryButton(
                title = "Начать пробную игру",
                onClick = {
                    context.startActivity(
                        Intent(context, AndroidJudgeModeActivity::class.java)
                            .putExtra("weekDemoToken", connected.token)
                            .putExtra("weekDemoGrantId", connected.grantId)
                            .putExtra("weekDemoClubName", connected.clubName)
                            .putExtra("weekDemoExpiresAt", connected.expiresAt)
                    )
                    onDismiss()
                },
            )
        }
        errorText?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Close stays available in every state, including loading and error.
        TextButton(onClick = onDismiss) { Text("Закрыть") }
    }
}
