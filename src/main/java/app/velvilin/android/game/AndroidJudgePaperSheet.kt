/*
 * Shows a full-screen dialog where a judge fills in a paper record of a finished ten-seat game:
 * title, date, a nickname and role per seat, and the winning team. All form state sits in
 * rememberSaveable holders, with roles and winner stored as enum names and parsed back on every
 * recomposition. Seat rows and the result picker share PaperChoice, which reports a chosen index
 * that is mapped back into the matching enum's entries. Saving passes the collected values to
 * AndroidJudgePaperRecord.game and hands the resulting snapshot to onSave.
 */
package app.velvilin.android.game

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.ui.VelviLinPrimaryButton
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaWinningTeam
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * The dialog closes through onClose only; onSave just receives the snapshot, so closing after a
 * save is up to the caller.
 */
@Composable
fun AndroidJudgePaperSheet(clubId: String, event: AndroidJudgeEvent?, onClose: () -> Unit, onSave: (SportsMafiaGameSnapshot) -> Unit) {
    // Created once and kept across recreation, so every save from the same open sheet reuses one
    // game id.
    val gameId = rememberSaveable { UUID.randomUUID().toString() }
    val title = rememberSaveable { mutableStateOf(event?.title ?: "Клубная игра") }
    // Starts at the current moment; the date picker later changes only year, month and day, so the
    // time of day from here is kept.
    val dateMillis = rememberSaveable { mutableLongStateOf(System.currentTimeMillis()) }
    // Edits replace the whole array with a copy, because the state holder only notices a newly
    // assigned value, not an element changed in place.
    val nicks = rememberSaveable { mutableStateOf(Array(10) { "" }) }
    val roles = rememberSaveable { mutableStateOf(Array(10) { "Civilian" }) }
    // Stays null until a result is picked, which keeps the save button disabled.
    val winner = rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val parsedRoles = roles.value.map(SportsMafiaRole::valueOf)

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            // Safe-drawing and IME padding keep the fields clear of system bars and the keyboard,
            // and scrolling is needed to reach all ten seat rows.
            Column(
                modifier = Modifier
                    .safeDrawingPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton(onClick = onClose) { Text("Закрыть") }
                Text("Бланк проведённой игры", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Название игры") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // cal.set(y, m, d) changes only the date fields; the month arrives zero-based, as
                // Calendar uses it, so it is passed straight through.
                TextButton(onClick = {
                    val cal = Calendar.getInstance().apply { timeInMillis = dateMillis.longValue }
                    DatePickerDialog(context, { _, y, m, d -> cal.set(y, m, d); dateMillis.longValue = cal.timeInMillis }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                }) { Text(DateFormat.getDateInstance(DateFormat.LONG).format(Date(dateMillis.longValue))) }
                repeat(10) { seat ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(nicks.value[seat], {
                            val next = nicks.value.copyOf()
                            next[seat] = it
                            nicks.value = next
                        }, label = { Text("Ник · место ${seat + 1}") }, modifier = Modifier.weight(1f), singleLine = true)
                        // Option labels are built from SportsMafiaRole.entries in order, so a
                        // picked index maps back directly; choosing the third label stores
                        // entries[2].name for that seat.
                        PaperChoice(roleTitle(parsedRoles[seat]), SportsMafiaRole.entries.map(::roleTitle)) {
                            val next = roles.value.copyOf()
                            next[seat] = SportsMafiaRole.entries[it].name
                            roles.value = next
                        }
                    }
                }
                // Shows a placeholder until a winner is chosen, then that team's title.
                PaperChoice(winner.value?.let { winningTeamTitle(SportsMafiaWinningTeam.valueOf(it)) } ?: "Выбрать результат", SportsMafiaWinningTeam.entries.map(::winningTeamTitle)) {
                    winner.value = SportsMafiaWinningTeam.entries[it].name
                }
                // The hint stays visible while validSeats rejects the seats, for example with a
                // blank nickname or a wrong mix of roles.
                if (!AndroidJudgePaperRecord.validSeats(nicks.value.toList(), parsedRoles)) Text("Заполните десять мест и укажите роли: шесть мирных, шериф, дон и двое мафии.", style = MaterialTheme.typography.bodySmall)
                VelviLinPrimaryButton("Сохранить игру", {
                    // The let still guards against a null winner, although the button is only
                    // enabled once one is set.
                    winner.value?.let { save -> onSave(AndroidJudgePaperRecord.game(gameId, clubId, event, title.value, dateMillis.longValue, nicks.value.toList(), parsedRoles, SportsMafiaWinningTeam.valueOf(save))) }
                }, enabled = winner.value != null && title.value.isNotBlank() && AndroidJudgePaperRecord.validSeats(nicks.value.toList(), parsedRoles))
            }
        }
    }
}

/**
 * Shows the current label as a button that opens a menu; picking an item closes the menu and
 * passes that item's index to select.
 */
@Composable
private fun PaperChoice(label: String, options: List<String>, select: (Int) -> Unit) {
    // Plain remember, so an open menu is closed again after the activity is recreated.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text(label) }
        DropdownMenu(open, { open = false }) { options.forEachIndexed { index, value -> DropdownMenuItem({ Text(value) }, { open = false; select(index) }) } }
    }
}
