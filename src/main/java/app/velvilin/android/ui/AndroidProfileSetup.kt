/*
 * Two-step profile setup screen. The first step collects a nickname and saves the profile on a
 * background thread. The second step hands the saved session and nickname to the external step.
 * The step, nickname, saved nickname, error and saved session survive recreation through
 * rememberSaveable. The save result is posted back to the main looper before any state changes,
 * and success moves the screen past the nickname step.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.saveAndroidPlayerProfile
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.AndroidSessionCodec

@Composable
fun AndroidProfileSetup(session: AndroidSession, onFinished: (AndroidSession) -> Unit) {
    // Only "nickname" shows the form; the sole other value set here is "external", and any value
    // other than "nickname" renders the external step.
    var step by rememberSaveable { mutableStateOf("nickname") }
    // Keyed on session, so a different session resets the field to that session's nickname.
    var nickname by rememberSaveable(session) { mutableStateOf(session.nickname) }
    // Stays empty until a save succeeds; until then the external step falls back to the current
    // trimmed field text.
    var savedNickname by rememberSaveable { mutableStateOf("") }
    // Kept with plain remember, so recreation clears it and re-enables the button.
    var saving by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // The saved profile's session, which carries the new player, is the one handed on; it survives
    // recreation as the session codec's text.
    var saved by rememberSaveable(session, stateSaver = Saver({ AndroidSessionCodec.encode(it) }, AndroidSessionCodec::decode)) { mutableStateOf(session) }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .testTag("profile_setup"),
    ) {
        when (step) {
            "nickname" -> {
                Text("Как тебя знают за столом?", style = MaterialTheme.typography.headlineMedium)
                Text("Укажи игровой ник VelviLin. Его можно изменить позже в профиле.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                VelviLinField(nickname, { nickname = it }, Modifier.testTag("profile_setup_nickname"), label = "Игровой ник")
                // The message shows only on the nickname step and is cleared on the next save
                // attempt.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                VelviLinPrimaryButton(
                    title = if (saving) "Сохраняем…" else "Создать профиль VelviLin",
                    onClick = {
                        saving = true
                        error = null
                        // Save off the main thread, then apply the result back on it
                        Thread {
                            // The nickname is trimmed here and again on success, so "  Lin " is
                            // both sent and stored as "Lin".
                            val result = saveAndroidPlayerProfile(session.token, nickname.trim(), session.city)
                            Handler(Looper.getMainLooper()).post {
                                saving = false
                                // A failure shows one fixed message whatever the cause and leaves
                                // the step unchanged, so the user can retry.
                                result.fold(
                                    onSuccess = {
                                        saved = it
                                        savedNickname = nickname.trim()
                                        step = "external"
                                    },
                                    onFailure = { error = "Не удалось создать профиль" },
                                )
                            }
                        }.start()
                    },
                    modifier = Modifier.testTag("profile_setup_save"),
                    enabled = !saving && nickname.isNotBlank(),
                )
            }
            else -> AndroidProfileSetupExternal(saved, savedNickname.ifBlank { nickname.trim() }, onFinished)
        }
    }
}
