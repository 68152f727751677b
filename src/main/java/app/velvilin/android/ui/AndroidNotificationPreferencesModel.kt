/*
 * Keeps one account's editable notification toggles as Compose state and runs load and save
 * requests against the repository in the given scope. load clears everything and fetches, set
 * edits only the local map once something is loaded and no request is running, and save sends just
 * the categories that differ from the last persisted map. Each launch takes a generation ticket,
 * and its result is applied only if no later start or cancel has moved the generation on.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidNotificationPreferencesRepository
import app.velvilin.android.network.NotificationPreferenceCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class AndroidNotificationPreferencesModel(
    private val accountId: String,
    private val repository: AndroidNotificationPreferencesRepository,
    private val scope: CoroutineScope,
) {
    var values by mutableStateOf<Map<NotificationPreferenceCategory, Boolean>>(emptyMap())
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var saved by mutableStateOf(false)
        private set

    /**
     * Last state the repository confirmed; empty means nothing is loaded, which is what loaded and
     * hasChanges test.
     */
    private var persisted = emptyMap<NotificationPreferenceCategory, Boolean>()
    var operation: Job? = null
        private set

    // Bumped on every start and cancel so that results of outdated operations are ignored.
    private var generation = 0

    val loaded: Boolean get() = persisted.isNotEmpty()

    val hasChanges: Boolean get() = loaded && values != persisted

    fun set(category: NotificationPreferenceCategory, enabled: Boolean) {
        if (busy || !loaded) return
        values = values + (category to enabled)
        saved = false
        error = null
    }

    fun load() {
        cancel()
        persisted = emptyMap()
        values = emptyMap()
        start(save = false)
    }

    fun save() {
        if (!busy && hasChanges) start(save = true)
    }

    fun cancel() {
        generation++
        operation?.cancel()
        operation = null
        repository.cancelPending()
        busy = false
    }

    private fun start(save: Boolean) {
        val ticket = ++generation
        val current = values
        // Only differing entries are sent, e.g. persisted {A=true, B=false} with values {A=true,
        // B=true} sends just {B=true}.
        val changedState = current.filter { persisted[it.key] != it.value }
        error = null
        saved = false
        busy = true
        operation = scope.launch {
            try {
                val state = if (save) repository.update(changedState) else repository.fetch()
                // Rethrows if this job was cancelled, so a cancelled request never writes state.
                ensureActive()
                if (ticket != generation) return@launch
                // A reply for another account (compared case-insensitively) or one not covering
                // exactly every category clears both maps, so loaded turns false and set and save
                // do nothing until load runs again.
                if (!state.accountId.equals(accountId, ignoreCase = true) ||
                    state.values.keys != NotificationPreferenceCategory.entries.toSet()
                ) {
                    values = emptyMap()
                    persisted = emptyMap()
                    error = "Аккаунт или настройки изменились. Загрузите настройки заново."
                    return@launch
                }
                persisted = state.values.toMap()
                values = persisted
                saved = save
            } catch (e: Exception) {
                ensureActive()
                if (ticket != generation) return@launch
                error = if (save) {
                    "Не удалось сохранить настройки. Изменения сохранены на экране — попробуйте ещё раз."
                } else {
                    "Не удалось загрузить настройки уведомлений. Попробуйте ещё раз."
                }
            } finally {
                // Only the newest ticket clears busy; cancel has already cleared it for older
                // ones.
                if (ticket == generation) busy = false
            }
        }
    }
}
