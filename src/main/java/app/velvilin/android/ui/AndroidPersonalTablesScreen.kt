/*
 * The signed-in user's personal closed tables: the list of tables they organise or are invited
 * to, one table's details, answering an invitation, cancelling an own table, and, when opened for
 * another player (currentPlayerId), inviting that player to an own table or creating a new table
 * with them as the first invitee. All data and changes go through the store.
 */
package app.velvilin.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.session.AndroidPersonalTablesStore
import app.velvilin.android.session.AndroidSession
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Shows either the list or one table, switching on selectedTable. All reads come from store.state,
 * and every change is a suspend call on the store launched in this composition's scope.
 */
@Composable
internal fun AndroidPersonalTablesScreen(
    session: AndroidSession,
    store: AndroidPersonalTablesStore,
    initialTableId: String? = null,
    currentPlayerId: String? = null,
    currentNickname: String? = null,
    closedClubDirectory: AndroidClosedClubDirectory? = null,
    onBack: () -> Unit,
) {
    val state = store.state
    val scope = rememberCoroutineScope()
    // The open table id is saveable, so the same table reopens after a configuration change. It
    // starts at initialTableId to allow opening straight into a table.
    val selectedTable = rememberSaveable { mutableStateOf(initialTableId) }
    val createOpen = rememberSaveable { mutableStateOf(false) }
    // Plain remember: a pending cancel confirmation does not survive a configuration change.
    val cancelCandidate = remember { mutableStateOf<AndroidClosedTable?>(null) }

    // A selected id opens that table; with none the list is loaded.
    LaunchedEffect(session.userId, session.token, selectedTable.value) {
        val selected = selectedTable.value
        if (selected != null) store.open(selected) else store.load()
    }
    DisposableEffect(store) {
        // Leaving the screen or replacing the store calls cancelPending, so store work started
        // from here is cancelled.
        onDispose { store.cancelPending() }
    }
    // Back closes an open table first, then leaves the screen.
    val back: () -> Unit = { if (selectedTable.value != null) selectedTable.value = null else onBack() }
    BackHandler(onBack = back)

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().testTag("personal_tables.screen"),
        verticalArrangement = Arrangement.Top,
    ) {
        VelviLinInlineNavigation(
            title = "Мои записи и приглашения",
            leading = {
                IconButton(onClick = back) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
            },
        )
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.message?.let { Text(it, color = velviLinGreen, modifier = Modifier.testTag("personal_tables.message")) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("personal_tables.error")) }
            // Details appear only when the store's selected table has the open id, compared
            // without case. This keeps the previous table's details hidden while another one
            // loads.
            val table = state.selected?.takeIf { it.id.equals(selectedTable.value, ignoreCase = true) }
            if (selectedTable.value != null) {
                if (table != null) {
                    PersonalTableDetails(
                        table = table,
                        busy = state.busy,
                        inviteName = currentPlayerId?.takeIf { id ->
                            table.viewerRelation == "organizer" && table.participants.none { it.playerId.equals(id, ignoreCase = true) }
                        }?.let { currentNickname.orEmpty() },
                        onInvite = { scope.launch { store.invite(table.id, currentPlayerId.orEmpty()) } },
                        onRespond = { invitationId, response -> scope.launch { store.respond(invitationId, response) } },
                        onCancel = { cancelCandidate.value = table },
                    )
                }
            } else {
                // A new table always goes out with its first invitation, so it is offered only for
                // a player to invite.
                if (currentPlayerId != null) {
                    VelviLinPrimaryButton(
                        title = "Новый стол с ${currentNickname.orEmpty()}",
                        onClick = { createOpen.value = true },
                        enabled = !state.busy,
                        modifier = Modifier.fillMaxWidth().testTag("personal_tables.create"),
                    )
                }
                if (state.tables.isEmpty() && !state.busy) {
                    Text("Пока нет собираемых столов и приглашений.", color = velviLinMuted)
                }
                state.tables.forEach { row ->
                    VelviLinCard(
                        modifier = Modifier.testTag("personal_tables.row_${row.id}"),
                        onClick = { selectedTable.value = row.id },
                    ) {
                        Text(row.title, style = MaterialTheme.typography.titleMedium)
                        Text("${row.clubName} · ${personalTableDate(row.scheduledAt)}", color = velviLinMuted)
                        Text(personalTableStatus(row), style = MaterialTheme.typography.bodySmall, color = velviLinMuted)
                    }
                }
            }
        }
    }

    // The candidate is cleared before the cancel is launched, so the dialog closes at once
    // whatever the store call returns.
    cancelCandidate.value?.let { candidate ->
        AlertDialog(
            onDismissRequest = { cancelCandidate.value = null },
            title = { Text("Отменить собираемый стол?") },
            text = { Text("Участники больше не смогут подтвердить участие.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        cancelCandidate.value = null
                        scope.launch { store.cancel(candidate.id) }
                    },
                    modifier = Modifier.testTag("personal_tables.cancel_confirm"),
                ) { Text("Отменить стол") }
            },
            dismissButton = { TextButton(onClick = { cancelCandidate.value = null }) { Text("Оставить") } },
        )
    }

    // Both flags are checked, so the dialog also closes if the screen is shown again without a
    // player to invite.
    if (createOpen.value && currentPlayerId != null) {
        CreatePersonalTableDialog(
            session = session,
            directory = closedClubDirectory,
            busy = state.busy,
            onCreate = { clubId, title, scheduledAt, notes ->
                scope.launch {
                    // The new table is created with currentPlayerId as its invitee. A null result
                    // means the create failed.
                    val created = store.create(clubId, title, scheduledAt, notes, currentPlayerId)
                    // A failed create keeps the form open, so the same fields can be sent again.
                    if (created != null) {
                        // Selecting the new id opens its details through the LaunchedEffect and
                        // drops the form.
                        selectedTable.value = created.id
                        createOpen.value = false
                    }
                }
            },
            onDismiss = { createOpen.value = false },
        )
    }
}

@Composable
private fun PersonalTableDetails(
    table: AndroidClosedTable,
    busy: Boolean,
    inviteName: String?,
    onInvite: () -> Unit,
    onRespond: (String, String) -> Unit,
    onCancel: () -> Unit,
) {
    // A cancelled table still shows its card and participants. The return below hides every action
    // for it.
    val open = table.cancelledAt == null
    VelviLinCard(modifier = Modifier.testTag("personal_tables.table_${table.id}")) {
        Text(table.title, style = MaterialTheme.typography.titleLarge)
        Text(listOfNotNull(table.clubName, table.city?.takeIf { it.isNotBlank() }).joinToString(", "), color = velviLinMuted)
        Text(personalTableDate(table.scheduledAt))
        Text(personalTableStatus(table), color = velviLinMuted)
        Text("Подтвердили: ${table.confirmedCount} из ${table.capacity}")
        if (table.notes.isNotBlank()) Text(table.notes, style = MaterialTheme.typography.bodyMedium)
    }
    VelviLinCard {
        Text("Участники", style = MaterialTheme.typography.titleMedium)
        table.participants.forEach { participant ->
            val role = if (participant.isOrganizer) "организатор" else personalTableResponse(participant.responseStatus)
            Text("${participant.displayName} · $role")
        }
    }
    if (!open) return
    val invitationId = table.viewerInvitationId
    // Invitees who are not the organiser answer here. Each button is disabled while the viewer's
    // answer already matches it, so only a change of answer can be sent.
    if (table.viewerRelation != "organizer" && invitationId != null) {
        VelviLinPrimaryButton(
            title = "Иду",
            onClick = { onRespond(invitationId, "going") },
            enabled = !busy && table.viewerResponseStatus != "going",
            modifier = Modifier.fillMaxWidth().testTag("personal_tables.going"),
        )
        VelviLinSecondaryButton(
            text = "Не иду",
            onClick = { onRespond(invitationId, "not_going") },
            enabled = !busy && table.viewerResponseStatus != "not_going",
            modifier = Modifier.fillMaxWidth().testTag("personal_tables.not_going"),
        )
    }
    // Only the organiser can invite the current player or cancel the table. Cancel opens the
    // confirmation dialog and does not act at once.
    if (table.viewerRelation == "organizer") {
        if (inviteName != null) {
            VelviLinPrimaryButton(
                title = "Позвать $inviteName",
                onClick = onInvite,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("personal_tables.invite"),
            )
        }
        VelviLinSecondaryButton(
            text = "Отменить стол",
            onClick = onCancel,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().testTag("personal_tables.cancel"),
        )
    }
}

@Composable
private fun CreatePersonalTableDialog(
    session: AndroidSession,
    directory: AndroidClosedClubDirectory?,
    busy: Boolean,
    onCreate: (String, String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Without a given directory, a new one is made and kept for as long as the directory argument
    // stays the same.
    val clubDirectory = remember(directory) { directory ?: AndroidClosedClubDirectory() }
    val directoryState by clubDirectory.state.collectAsState()
    // Loads the club list once per directory object, when the dialog first appears.
    LaunchedEffect(clubDirectory) { clubDirectory.load() }
    // The form's fields are saveable, so a typed draft survives a configuration change. The
    // Calendar and the club-picker flag below use plain remember and reset.
    val clubId = rememberSaveable { mutableStateOf<String?>(null) }
    val clubName = rememberSaveable { mutableStateOf("") }
    val title = rememberSaveable { mutableStateOf("") }
    val notes = rememberSaveable { mutableStateOf("") }
    val scheduledAt = rememberSaveable { mutableStateOf("") }
    // The Calendar keeps the last picked moment, so each new picker starts from the previous
    // choice.
    val calendar = remember { Calendar.getInstance() }
    val pickingClub = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый стол") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The club row shows the chosen club's name. A tap opens the club picker.
                Text(
                    clubName.value.ifBlank { "Выбрать клуб" },
                    color = velviLinBlue,
                    modifier = Modifier.clickable { pickingClub.value = true }.testTag("personal_tables.create.club"),
                )
                directoryState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                VelviLinField(title.value, { title.value = it }, label = "Название")
                // The chosen moment is shown through personalTableDate. Before anything is picked,
                // a prompt is shown instead.
                Text(
                    scheduledAt.value.takeIf { it.isNotBlank() }?.let(::personalTableDate) ?: "Выбрать дату и время",
                    color = velviLinBlue,
                    modifier = Modifier
                        .clickable { createPersonalTableDialogPickDate(context, calendar, scheduledAt) }
                        .testTag("personal_tables.create.date"),
                )
                VelviLinField(notes.value, { notes.value = it }, label = "Комментарий, необязательно", singleLine = false)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { clubId.value?.let { onCreate(it, title.value, scheduledAt.value, notes.value) } },
                enabled = !busy && clubId.value != null && title.value.isNotBlank() && scheduledAt.value.isNotBlank(),
                modifier = Modifier.testTag("personal_tables.create.submit"),
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
    if (pickingClub.value) {
        // The picker receives the home club id from the session. A choice stores both the id and
        // the name, then closes the picker.
        AndroidClosedClubPicker(
            clubs = directoryState.clubs,
            selectedId = clubId.value.orEmpty(),
            homeId = session.homeClubId,
            onChoose = { club ->
                clubId.value = club.id
                clubName.value = club.name
                pickingClub.value = false
            },
            onDismiss = { pickingClub.value = false },
        )
    }
}

/** Picks a date, then a time, and writes the moment into scheduledAt as an ISO instant. */
internal fun createPersonalTableDialogPickDate(context: Context, calendar: Calendar, scheduledAt: MutableState<String>) {
    // The date picker starts at the Calendar's current day. DatePickerDialog and Calendar both
    // count months from zero, so values pass straight between them.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            calendar.set(year, month, day)
            // The time dialog opens only after a date is set. Leaving either dialog without a
            // choice leaves scheduledAt unchanged, though a chosen date stays in the Calendar.
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    calendar.set(Calendar.HOUR_OF_DAY, hour)
                    calendar.set(Calendar.MINUTE, minute)
                    // Seconds and milliseconds are set to zero, so the instant marks the exact
                    // minute and its string has no fractional part.
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    // toInstant reads the Calendar's fields in its own time zone and gives the
                    // matching moment. The stored string is the ISO form of that instant in UTC.
                    scheduledAt.value = calendar.toInstant().toString()
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true,
            ).show()
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH),
    ).show()
}

/**
 * Parses an ISO instant and formats it in the device's time zone as day, Russian month name and
 * 24-hour time. Text that does not parse is returned unchanged.
 */
private fun personalTableDate(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale.forLanguageTag("ru"))
        .format(Instant.parse(value).atZone(ZoneId.systemDefault()))
}.getOrDefault(value)

/**
 * Cancellation is checked first, so a cancelled table reads as cancelled whatever the club
 * answered. Any club status other than accepted or rejected counts as still waiting.
 */
private fun personalTableStatus(table: AndroidClosedTable): String = when {
    table.cancelledAt != null -> "Стол отменён"
    table.clubStatus == "accepted" -> "Клуб подтвердил проведение"
    table.clubStatus == "rejected" -> "Клуб отказал в проведении"
    else -> "Ждём ответа клуба"
}

/**
 * Any status other than going or not_going, including an empty one, reads as waiting for an
 * answer.
 */
private fun personalTableResponse(status: String): String = when (status) {
    "going" -> "идёт"
    "not_going" -> "не идёт"
    else -> "ждём ответа"
}
