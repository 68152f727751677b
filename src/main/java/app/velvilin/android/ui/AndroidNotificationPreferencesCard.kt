/*
 * Shows a card where the user picks which push notification categories to receive and saves the
 * choice. The outer composable builds one model per user, token and repository, starts its load
 * when that model is created, and cancels it when the model is replaced or leaves composition. The
 * content composable only reads the model's loaded, busy, values, hasChanges, error and saved
 * state, and calls load, set and save. Until a load succeeds it shows a spinner or a retry button;
 * after that it shows one switch row per category and a save button.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidNotificationPreferencesRepository
import app.velvilin.android.network.LiveAndroidNotificationPreferencesRepository
import app.velvilin.android.network.NotificationPreferenceCategory
import app.velvilin.android.session.AndroidSession

@Composable
fun AndroidNotificationPreferencesCard(
    session: AndroidSession,
    repository: AndroidNotificationPreferencesRepository? = null,
) {
    val scope = rememberCoroutineScope()
    // A change of user, token or repository builds a fresh model. When no repository is passed, a
    // live one is made from the session token. The model runs its work in this composition's
    // coroutine scope.
    val model = remember(session.userId, session.token, repository) {
        AndroidNotificationPreferencesModel(
            accountId = session.userId,
            repository = repository ?: LiveAndroidNotificationPreferencesRepository(session.token),
            scope = scope,
        )
    }
    // Both effects are keyed on the model, so each new model is loaded once, and the replaced one
    // is cancelled through onDispose.
    LaunchedEffect(model) { model.load() }
    DisposableEffect(model) { onDispose { model.cancel() } }
    AndroidNotificationPreferencesContent(model)
}

@Composable
internal fun AndroidNotificationPreferencesContent(model: AndroidNotificationPreferencesModel) {
    VelviLinCard(Modifier.testTag("push.preferences.card")) {
        Text("Какие уведомления присылать", style = MaterialTheme.typography.titleMedium)
        Text(
            "Выберите категории и сохраните изменения. Эти настройки действуют на всех ваших устройствах. Разрешение на уведомления настраивается отдельно в телефоне.",
            style = MaterialTheme.typography.bodySmall,
            color = velviLinMuted,
        )
        // Before a successful load, busy decides between the spinner and the retry button.
        if (!model.loaded) {
            if (model.busy) {
                CircularProgressIndicator(Modifier.testTag("push.preferences.loading"))
            } else {
                VelviLinSecondaryButton(
                    "Загрузить заново",
                    model::load,
                    Modifier.testTag("push.preferences.retry"),
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows follow the enum's declaration order. A category missing from values shows
                // as off, because only an explicit true turns it on.
                NotificationPreferenceCategory.entries.forEach { category ->
                    Row(
                        Modifier.fillMaxWidth()
                            .testTag("push.preferences.${category.wireKey}")
                            .toggleable(
                                value = model.values[category] == true,
                                enabled = !model.busy,
                                role = Role.Switch,
                                onValueChange = { model.set(category, it) },
                            ),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(category.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Switch(checked = model.values[category] == true, onCheckedChange = null, enabled = !model.busy)
                    }
                }
            }
            // Saving is possible only when nothing is running and the model reports changes.
            VelviLinPrimaryButton(
                if (model.busy) "Сохраняем…" else "Сохранить",
                model::save,
                Modifier.testTag("push.preferences.save"),
                enabled = !model.busy && model.hasChanges,
            )
        }
        // The error and saved messages sit outside the loaded branch, so a load error also shows
        // beneath the retry button.
        model.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("push.preferences.error"))
        }
        if (model.saved) {
            Text("Настройки сохранены", color = velviLinMuted, modifier = Modifier.testTag("push.preferences.saved"))
        }
    }
}
