/*
 * Runs an optional step after profile creation: the user can search for a profile in an external
 * game system and link it, or skip. A keyed effect debounces the typed query and loads suggestions
 * off the main thread. Tapping a suggestion runs the link request on a new thread, then posts the
 * result to the main looper, which sets either a linked title or an error. Both finish paths pass
 * on a session copy with the nickname set and profile setup cleared.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidExternalSuggestion
import app.velvilin.android.network.linkExternalProfile
import app.velvilin.android.network.searchExternalSuggestions
import app.velvilin.android.session.AndroidSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun AndroidProfileSetupExternal(
    session: AndroidSession,
    nickname: String,
    onFinished: (AndroidSession) -> Unit,
) {
    // The query starts as the nickname, so suggestions for it load at once. The rememberSaveable
    // values survive configuration changes, while suggestions and linking are plain remember and
    // reset.
    var query by rememberSaveable { mutableStateOf(nickname) }
    var suggestions by remember { mutableStateOf<List<AndroidExternalSuggestion>>(emptyList()) }
    var linkedTitle by rememberSaveable { mutableStateOf<String?>(null) }
    var linkError by rememberSaveable { mutableStateOf<String?>(null) }
    var linking by remember { mutableStateOf(false) }
    val nextSession = session.copy(nickname = nickname, needsProfileSetup = false)

    // Each change to query cancels the running effect, including its delay. Only a query that
    // stays unchanged for 250 ms reaches the search: typing "ab" then "abc" within 250 ms searches
    // "abc" only.
    LaunchedEffect(query) {
        val value = query.trim()
        // A trimmed query under two characters clears the suggestions without searching.
        if (value.length < 2) {
            suggestions = emptyList()
            return@LaunchedEffect
        }
        delay(250)
        suggestions = withContext(Dispatchers.IO) {
            // A failed search becomes an empty list, so no error is shown for it.
            searchExternalSuggestions(value).getOrDefault(emptyList())
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Профиль $nickname создан", style = MaterialTheme.typography.headlineMedium)
        Text("Если есть профиль во внешней игровой системе, его можно связать. Это необязательно.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (linkedTitle != null) {
            Text("Связано: $linkedTitle")
            VelviLinPrimaryButton("Продолжить", { onFinished(nextSession) }, Modifier.testTag("profile_setup_finish"))
        } else {
            VelviLinField(query, { query = it }, Modifier.testTag("profile_setup_external"), "Ник во внешней игровой системе")
            suggestions.forEach { suggestion ->
                Text(
                    "${suggestion.nickname} · ${suggestion.sourceTitle}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(AndroidUiTags.profileSetupSuggestion(suggestion.id))
                        .clickable(enabled = !linking) {
                            // Set before the thread starts, so the suggestions and the skip button
                            // stay disabled until the result is posted.
                            linking = true
                            linkError = null
                            Thread {
                                val result = linkExternalProfile(session.token, suggestion.source, suggestion.externalId)
                                // Compose state is written on the main looper after the blocking
                                // call finishes on the worker thread.
                                Handler(Looper.getMainLooper()).post {
                                    linking = false
                                    result
                                        .onSuccess { linkedTitle = "${suggestion.sourceTitle}: ${suggestion.nickname}" }
                                        .onFailure { linkError = "Не удалось связать профиль" }
                                }
                            }.start()
                        },
                )
            }
            linkError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            VelviLinSecondaryButton("У меня нет внешнего профиля", { onFinished(nextSession) }, Modifier.testTag("profile_setup_skip"), !linking)
        }
    }
}
