/*
 * The editable parts of the event composer: the evening's details (title, date, time, place,
 * description, tables, registration, invites and the weekly series) and its roster (player search,
 * guests, the latest evening's roster and removal). Every field writes straight into the model and
 * is locked while the model is not editing.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Each field reads from and writes to a mutable property of the model on every keystroke. No
 * validation happens here, and model.editing disables all fields at once, for example while a save
 * is running.
 */
@Composable
internal fun AndroidEventComposerDetailsSection(model: AndroidEventComposerModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            model.title,
            { model.title = it },
            Modifier.fillMaxWidth().testTag("club.event.title"),
            enabled = model.editing,
            label = { Text("Название") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                model.date,
                { model.date = it },
                Modifier.weight(1f).testTag("club.event.date"),
                enabled = model.editing,
                label = { Text("Дата") },
                singleLine = true,
            )
            OutlinedTextField(
                model.time,
                { model.time = it },
                Modifier.weight(1f).testTag("club.event.time"),
                enabled = model.editing,
                label = { Text("Время") },
                singleLine = true,
            )
        }
        OutlinedTextField(
            model.venue,
            { model.venue = it },
            Modifier.fillMaxWidth().testTag("club.event.venue"),
            enabled = model.editing,
            label = { Text("Место") },
            singleLine = true,
        )
        OutlinedTextField(
            model.address,
            { model.address = it },
            Modifier.fillMaxWidth().testTag("club.event.address"),
            enabled = model.editing,
            label = { Text("Адрес") },
            singleLine = true,
        )
        // The description is the only multi-line field here. It starts at three lines and grows
        // with its text.
        OutlinedTextField(
            model.description,
            { model.description = it },
            Modifier.fillMaxWidth().testTag("club.event.description"),
            enabled = model.editing,
            label = { Text("Подробности вечера") },
            minLines = 3,
        )
        // The steppers keep at least one table; the field itself accepts any text, which the
        // model reads as one table when it does not parse.
        val tables = model.tables.toIntOrNull() ?: 1
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Steps down from the parsed count. For example, "3" becomes "2". At one table the
            // button is disabled. When the text does not parse, the count is taken as 1, so minus
            // is disabled and plus writes "2".
            OutlinedButton(onClick = { model.tables = (tables - 1).coerceAtLeast(1).toString() }, enabled = model.editing && tables > 1) {
                Text("−")
            }
            OutlinedTextField(
                model.tables,
                { model.tables = it },
                Modifier.weight(1f).testTag("club.event.tables"),
                enabled = model.editing,
                label = { Text("Столов") },
                singleLine = true,
            )
            // Plus has no upper bound; it only needs editing to be on.
            OutlinedButton(onClick = { model.tables = (tables + 1).toString() }, enabled = model.editing) {
                Text("+")
            }
        }
        // Each switch passes its new value straight to the model through the onChange lambda.
        AndroidEventComposerSwitch("Запись открыта", model.registration, model.editing, "club.event.registration") {
            model.registration = it
        }
        // The invites switch is offered only when the model allows invites, and it is locked while
        // weekly repeat is on.
        if (model.inviteAvailable) {
            AndroidEventComposerSwitch("Push-приглашения", model.sendInvites, model.editing && !model.repeatWeekly, "club.event.invites") {
                model.sendInvites = it
            }
        }
        // Unlike the other switches, this one goes through changeRepeatWeekly instead of a plain
        // assignment, so the model can adjust related fields such as the weekday set.
        AndroidEventComposerSwitch("Повторять каждую неделю", model.repeatWeekly, model.editing, "club.event.repeat") {
            model.changeRepeatWeekly(it)
        }
        if (model.repeatWeekly) {
            // Weekdays run from Monday = 1 to Sunday = 7, as the model counts them.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The list position plus one gives the weekday number. For example, "Пн" at index
                // 0 is weekday 1 and gets tag club.event.weekday.1. A tap toggles that number in
                // the model's set.
                listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { index, label ->
                    FilterChip(
                        selected = index + 1 in model.repeatWeekdays,
                        onClick = { model.toggleRepeatWeekday(index + 1) },
                        label = { Text(label) },
                        modifier = Modifier.testTag("club.event.weekday.${index + 1}"),
                        enabled = model.editing,
                    )
                }
            }
        }
    }
}

/**
 * Places the title in the remaining width and the switch at the row's end. The tag is put on the
 * switch itself.
 */
@Composable
private fun AndroidEventComposerSwitch(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, onChange, Modifier.testTag(tag), enabled = enabled)
    }
}

@Composable
internal fun AndroidEventComposerRosterSection(model: AndroidEventComposerModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header counts current roster entries against the model's maximumPlayerCount, for
        // example "Состав · 6 из 10".
        Text("Состав · ${model.roster.size} из ${model.maximumPlayerCount}", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            model.playerQuery,
            { model.playerQuery = it },
            Modifier.fillMaxWidth().testTag("club.event.player.query"),
            enabled = model.editing,
            label = { Text("Найти игрока или гостя") },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The guest name comes from the search query. The button is enabled only when the
            // model judges that text a valid guest name.
            OutlinedButton(
                onClick = model::addGuest,
                modifier = Modifier.testTag("club.event.player.guest"),
                enabled = model.editing && model.guestNameValid,
            ) { Text("Добавить гостя") }
            // Shown only when the model has an earlier roster that can be copied in.
            if (model.hasReusableRoster) {
                OutlinedButton(
                    onClick = model::repeatLatestRoster,
                    modifier = Modifier.testTag("club.event.roster.repeat"),
                    enabled = model.editing,
                ) { Text("Повторить состав") }
            }
        }
        model.playerSearchError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Each result reads "nickname · club". The club part is left out when it is null or blank.
        // Tapping a result adds that player while editing is on.
        model.playerResults.forEach { player ->
            Text(
                listOfNotNull(player.nickname, player.clubName?.takeIf(String::isNotBlank)).joinToString(" · "),
                Modifier
                    .fillMaxWidth()
                    .clickable(enabled = model.editing) { model.addPlayer(player) }
                    .padding(vertical = 8.dp)
                    .testTag("club.event.player.result.${player.id}"),
            )
        }
        // Removal goes by position in the current roster list, so each button removes the entry at
        // its own index at the time it is drawn.
        model.roster.forEachIndexed { index, entry ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(if (entry.guest) "Гость: ${entry.nickname}" else entry.nickname, Modifier.weight(1f))
                TextButton(onClick = { model.removePlayer(index) }, enabled = model.editing) { Text("Удалить") }
            }
        }
    }
}
