/*
 * The announcement editor opened from event details. It builds one edit model per event, seeds it
 * with the snapshot the entry's access check already loaded (or loads one), and shows the text
 * fields, the poster choice and the save action. Closing with unsaved changes asks first.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidEventAnnouncementEditRepository
import app.velvilin.android.network.AndroidEventAnnouncementEditSnapshot
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.session.AndroidSession

/**
 * Builds one edit model per event and user, seeds or loads it, and shows the form. Recompositions
 * reuse that model, so a draft lasts until one of the remember keys changes.
 */
@Composable
internal fun AndroidEventAnnouncementEditRoute(
    event: AndroidUpcomingEvent,
    session: AndroidSession,
    repository: AndroidEventAnnouncementEditRepository,
    snapshot: AndroidEventAnnouncementEditSnapshot?,
    onClose: () -> Unit,
    onSaved: (AndroidUpcomingEvent) -> Unit,
) {
    // The model's work runs in this composition scope, so it stops when the route leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The model is built once and keeps its callback. Reading currentOnSaved.value at save time
    // calls the latest onSaved, not the one passed when the model was made.
    val currentOnSaved = rememberUpdatedState(onSaved)
    // A different event id, club id, user or repository builds a fresh model, and the old draft is
    // dropped with the old one.
    val model = remember(event.id, event.clubId, session.userId, repository) {
        AndroidEventAnnouncementEditModel(event, repository, scope) { saved -> currentOnSaved.value(saved) }
    }
    // Keyed on the model, so the effect is disposed and set up again whenever a new model replaces
    // the old one.
    DisposableEffect(model) { AndroidEventAnnouncementEditDisposable(model) }
    // The snapshot from the access check is used when it fits; otherwise the editor loads its own.
    LaunchedEffect(model, snapshot) {
        // Seeding runs before the null check, so a model that accepted the given snapshot skips
        // the network load. A model still without a snapshot loads, whether no snapshot was given
        // or the seed did not take it.
        snapshot?.let(model::seed)
        if (model.snapshot == null) model.load()
    }
    // This flag is kept with plain remember, so a configuration change hides an open discard
    // dialog.
    val discardRequested = remember { mutableStateOf(false) }
    // The same close action serves the system back gesture and the leading close button, so both
    // follow one rule about unsaved drafts.
    val close = AndroidEventAnnouncementEditCloseRequest(model, onClose, discardRequested)
    BackHandler(onBack = close)
    val resolver = LocalContext.current.contentResolver
    // GetContent gives null when the user leaves the picker without a choice, and then nothing
    // changes. The bytes are not read here: choosePoster gets a lambda that reads them through the
    // resolver captured above.
    val posterLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { picked -> model.choosePoster { readAnnouncementPhotoBytes(resolver, picked) } }
    }
    Column(Modifier.fillMaxSize().testTag("games.event.announcement.editor")) {
        VelviLinInlineNavigation(
            title = "Анонс вечера",
            leading = { TextButton(onClick = close) { Text(velviLinActionClose) } },
            trailing = {
                TextButton(
                    onClick = AndroidEventAnnouncementEditSave(model),
                    modifier = Modifier.testTag("games.event.announcement.save"),
                    enabled = model.canSave,
                ) { Text(if (model.saving) "Сохраняем…" else "Сохранить") }
            },
        )
        // weight(1f) gives the scrolling form all the height left under the navigation bar.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (model.loading) {
                Text("Загружаем вечер…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            model.error?.let { message ->
                Text(message, Modifier.testTag("games.event.announcement.error"), color = MaterialTheme.colorScheme.error)
            }
            val current = model.snapshot
            if (current == null) {
                // Without a snapshot nothing can be edited; a failed load other than a denial may be retried.
                if (!model.loading && !model.accessDenied && model.error != null) {
                    // Retry calls the same load as the first attempt, with no new seed.
                    VelviLinCompactSecondaryButton("Повторить", model::load)
                }
            } else {
                AndroidAnnouncementField("Название", model.title, model.editing, AndroidEventAnnouncementEditUpdateTitle(model))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    AndroidAnnouncementField("Дата", model.date, model.editing, model::updateDate, Modifier.weight(1f))
                    AndroidAnnouncementField("Время", model.time, model.editing, model::updateTime, Modifier.weight(1f))
                }
                AndroidAnnouncementField("Место", model.venueName, model.editing, AndroidEventAnnouncementEditUpdateVenueName(model))
                AndroidAnnouncementField("Адрес", model.address, model.editing, AndroidEventAnnouncementEditUpdateAddress(model))
                AndroidAnnouncementField("Описание", model.description, model.editing, AndroidEventAnnouncementEditUpdateDescription(model))
                AndroidAnnouncementField("Стоимость", model.price, model.editing, AndroidEventAnnouncementEditUpdatePrice(model))
                Text("Афиша", style = MaterialTheme.typography.titleMedium)
                // A newly chosen poster takes the place of the remote image in the preview. The
                // remote image appears only when nothing is chosen and its URL is not blank.
                if (model.selectedPoster != null) {
                    Text("Выбрана новая афиша. Она заменит текущую при сохранении.")
                } else if (current.poster.posterUrl.isNotBlank()) {
                    AndroidRemoteImage(current.poster.posterUrl, "Афиша вечера", Modifier.fillMaxWidth().height(220.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while an image is being read, so a second pick cannot start before
                    // the first one finishes.
                    OutlinedButton(
                        onClick = { posterLauncher.launch("image/*") },
                        modifier = Modifier.testTag("games.event.announcement.poster"),
                        enabled = model.editing && !model.imageLoading,
                    ) { Text(if (model.imageLoading) "Открываем…" else "Выбрать афишу") }
                    // Revert appears only while a new poster is chosen, since there is nothing to
                    // undo otherwise.
                    if (model.selectedPoster != null) {
                        TextButton(onClick = AndroidEventAnnouncementEditRevertPoster(model), enabled = model.editing) {
                            Text("Вернуть прежнюю")
                        }
                    }
                }
            }
        }
    }
    if (discardRequested.value) {
        // Confirming closes through onClose without saving. Dismissing, or tapping outside, only
        // hides the dialog and keeps the draft.
        AlertDialog(
            onDismissRequest = { discardRequested.value = false },
            title = { Text("Закрыть без сохранения?") },
            text = { Text("Изменения анонса будут потеряны.") },
            confirmButton = {
                TextButton(onClick = {
                    discardRequested.value = false
                    onClose()
                }) { Text("Закрыть") }
            },
            dismissButton = { TextButton(onClick = { discardRequested.value = false }) { Text("Остаться") } },
        )
    }
}

/** Closes right away when nothing was changed; otherwise asks before dropping the draft. */
internal fun requestClose(
    model: AndroidEventAnnouncementEditModel,
    onClose: () -> Unit,
    discardRequested: MutableState<Boolean>,
) {
    // With hasDraft false, onClose runs at once and the flag is left untouched.
    if (model.hasDraft) discardRequested.value = true else onClose()
}

@Composable
private fun AndroidAnnouncementField(
    label: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // Passes value, onValueChange and modifier by position. Every field is single-purpose text
    // with a floating label, and is disabled whenever the model is not editing.
    OutlinedTextField(value, onValueChange, modifier, enabled = enabled, label = { Text(label) })
}
