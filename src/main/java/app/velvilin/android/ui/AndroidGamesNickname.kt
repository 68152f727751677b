/*
 * Provides a guest nickname together with a setter for it. The value survives configuration
 * changes, starts from the session's nickname when that is non-blank, and otherwise comes from
 * saved storage.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.loadSavedNickname
import app.velvilin.android.session.saveSavedNickname

@Composable
internal fun rememberGuestNickname(session: AndroidSession?): Pair<String, (String) -> Unit> {
    val context = LocalContext.current
    val nickname = rememberSaveable {
        // A blank session nickname such as "  " falls through to the saved one.
        mutableStateOf(session?.nickname?.takeIf { it.isNotBlank() } ?: loadSavedNickname(context))
    }
    val updateNickname = remember(nickname, session, context) {
        { value: String ->
            nickname.value = value
            // Persists only when there is no session, so edits made while signed in stay in
            // memory.
            if (session == null) {
                saveSavedNickname(context, value)
            }
        }
    }
    return nickname.value to updateNickname
}
