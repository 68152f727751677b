/*
 * Creates an AndroidEventCancellationModel and keeps it across recompositions, supplying a default
 * history and repository when none are passed. The model is rebuilt only when its repository, the
 * session's user id or its history changes. It receives each new session through a launched effect
 * and is closed when it leaves composition or is replaced.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

import app.velvilin.android.network.AndroidEventCancellationRepository
import app.velvilin.android.network.LiveAndroidEventCancellationRepository
import app.velvilin.android.session.AndroidEventCancellationHistory
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.EmptyAndroidEventCancellationHistory
import app.velvilin.android.session.PreferencesAndroidEventCancellationHistory

@Composable
fun rememberGamesEventCancellation(
    session: AndroidSession?,
    repository: AndroidEventCancellationRepository?,
    cache: AndroidOfflineCache,
    history: AndroidEventCancellationHistory? = null,
    onCancelled: (String) -> Unit
): AndroidEventCancellationModel {
    val context = LocalContext.current
    // A passed history always wins. Otherwise only the default live repository gets the
    // preferences-backed history, and an injected repository gets the empty one.
    val history = remember(history, repository) {
        history ?: if (repository == null)
            PreferencesAndroidEventCancellationHistory(context)
        else
            EmptyAndroidEventCancellationHistory
    }
    val scope = rememberCoroutineScope()
    // The callback is read through state, so a new lambda takes effect without rebuilding the
    // model.
    val onCancelledState = rememberUpdatedState(onCancelled)
    val repository = remember(session?.token, repository) {
        // With no session, the live repository is built with an empty token.
        repository ?: LiveAndroidEventCancellationRepository(session?.token.orEmpty(), cache)
    }
    val model = remember(
        repository,
        session?.userId,
        history
    ) {
        AndroidEventCancellationModel(
            repository = repository,
            scope = scope,
            onCancelled = { onCancelledState.value(it) },
            history = history
        )
    }
    LaunchedEffect(model, session) {
        model.changeSession(session)
    }
    DisposableEffect(model) {
        onDispose(model::close)
    }
    return model
}
