/*
 * Renders the judge's setup card, where the judge picks a club and then optionally ties the game
 * to a tournament or to a game evening from that club's catalog. The card reads everything from
 * `AndroidJudgeSetupUiState` and keeps only its own menu and panel open flags. Every choice leaves
 * through the `onSelectClub`, `onSelectEvent` and `onRefreshCatalog` callbacks, so the new
 * selection shows up only once the caller passes in a new state. The header row holds the club
 * picker. A toggleable settings panel holds two catalog rows built with `ContextCatalogRow`, each
 * opening its own dropdown. Loading, error and refresh controls sit at the bottom.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.VelviLinCard
import app.velvilin.android.ui.VelviLinCardTone
import app.velvilin.android.ui.VelviLinReferenceType

/**
 * Passing null to `onSelectEvent` means the game is not bound to any event. `onRefreshCatalog`
 * defaults to a no-op, so the refresh button still renders when the caller gives no handler.
 */
@Composable
fun AndroidJudgeSetupSelectionCard(
    state: AndroidJudgeSetupUiState,
    onSelectClub: (String) -> Unit,
    onSelectEvent: (String?) -> Unit,
    onRefreshCatalog: () -> Unit = {},
) {
    // The three dropdown flags use plain `remember`, so they close again when the activity is
    // recreated. The settings panel flag uses `rememberSaveable`, so the panel stays open across a
    // configuration change.
    var clubMenuExpanded by remember { mutableStateOf(false) }
    var contextSettingsExpanded by rememberSaveable { mutableStateOf(false) }
    var tournamentMenuExpanded by remember { mutableStateOf(false) }
    var eventMenuExpanded by remember { mutableStateOf(false) }
    // This is null when `selectedClubId` matches no club in the list, and the header then shows
    // its placeholder text instead of a club name.
    val selectedClub = state.clubs.firstOrNull { it.clubId == state.selectedClubId }
    // Both dropdowns list only events whose `clubId` equals the selected club id. `selectedEvent`
    // is taken straight from state and is not checked against this filter, so the summary can show
    // an event that neither list contains.
    val clubEvents = state.events.filter { it.clubId == state.selectedClubId }
    // Copying the value into a local `val` lets the `selectedEvent?.tournament == true` checks
    // below smart-cast it to non-null before `.title` is read.
    val selectedEvent = state.selectedEvent

    // The card's own padding is zeroed, and the inner Column supplies 16dp horizontal and 8dp
    // vertical padding instead.
    VelviLinCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("judge_setup_selection"),
        tone = VelviLinCardTone.Ios,
        horizontalPadding = 0.dp,
        verticalPadding = 0.dp,
        cornerRadius = 16.dp,
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // For example, club "Альфа" with a blank judge name gives "Альфа · Судья". With no
                // matched club the text starts with "Выберите клуб". The weight of 1f lets the
                // text fill the width left over after the button, cut to one line.
                Text(
                    text = (selectedClub?.clubName ?: "Выберите клуб") + " · " +
                        state.currentJudgeName.ifBlank { "Судья" },
                    style = VelviLinReferenceType.systemSubheadline,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The Box gives the club DropdownMenu the button as its anchor, so the menu opens
                // at the button.
                Box(contentAlignment = Alignment.TopStart) {
                    // The button is enabled only when there are at least two clubs. With zero or
                    // one club the menu cannot be opened at all.
                    TextButton(
                        onClick = { clubMenuExpanded = true },
                        modifier = Modifier.testTag("judge_setup_club_picker"),
                        enabled = state.clubs.size > 1,
                    ) {
                        Text("Сменить клуб")
                    }
                    DropdownMenu(expanded = clubMenuExpanded, onDismissRequest = { clubMenuExpanded = false }) {
                        // Each item closes the menu before it calls `onSelectClub` with that
                        // club's id. Each item is tagged per club id so tests can pick a specific
                        // club.
                        state.clubs.forEach { c ->
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        Text(c.clubName)
                                        Text(
                                            c.role,
                                            style = VelviLinReferenceType.systemFootnote,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                },
                                onClick = {
                                    clubMenuExpanded = false
                                    onSelectClub(c.clubId)
                                },
                                modifier = Modifier.testTag(AndroidUiTags.judgeClub(c.clubId)),
                            )
                        }
                    }
                }
            }

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
            )

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        "Турнир / рейтинг или игровой вечер",
                        style = VelviLinReferenceType.systemFootnote,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // With no selected event the summary shows the standalone label. Otherwise the
                    // tournament flag picks the prefix, so a tournament titled "Кубок" reads
                    // "Турнир · Кубок" and an evening reads "Вечер · …".
                    Text(
                        text = if (selectedEvent == null) {
                            "Самостоятельная игра"
                        } else {
                            (if (selectedEvent.tournament) "Турнир" else "Вечер") + " · " + selectedEvent.title
                        },
                        style = VelviLinReferenceType.systemSubheadline,
                        maxLines = 2,
                    )
                }
                // The same button opens and closes the settings panel, and its label switches
                // between "Настройки" and "Готово" to match.
                TextButton(
                    onClick = { contextSettingsExpanded = !contextSettingsExpanded },
                    modifier = Modifier.testTag("judge.setup.contextSettings"),
                ) {
                    Text(if (contextSettingsExpanded) "Готово" else "Настройки")
                }
            }

            // The catalog rows and their dropdowns are composed only while the panel is open.
            if (contextSettingsExpanded) {
                // Both rows read the single `selectedEvent`. When it is a tournament, this row
                // shows its title. When an evening or nothing is selected, this row shows "Не
                // выбран".
                ContextCatalogRow(
                    title = "Турнир / рейтинг",
                    value = if (selectedEvent?.tournament == true) selectedEvent.title else "Не выбран",
                    tag = "judge.setup.tournamentPicker",
                    onClick = { tournamentMenuExpanded = true },
                )
                DropdownMenu(
                    expanded = tournamentMenuExpanded,
                    onDismissRequest = { tournamentMenuExpanded = false },
                ) {
                    // Only the club's tournaments are offered here. Choosing one passes its id to
                    // `onSelectEvent`, which replaces whatever evening was selected before.
                    clubEvents.filter { it.tournament }.forEach { event ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(event.title)
                                    Text(
                                        setupEventSubtitle(event),
                                        style = VelviLinReferenceType.systemFootnote,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            onClick = {
                                tournamentMenuExpanded = false
                                onSelectEvent(event.id)
                            },
                            modifier = Modifier.testTag(AndroidUiTags.judgeEvent(event.id)),
                        )
                    }
                    // When the club has no tournaments, a disabled placeholder item keeps the menu
                    // from opening empty.
                    if (clubEvents.none { it.tournament }) {
                        DropdownMenuItem(
                            text = { Text("Нет турниров в каталоге") },
                            onClick = { tournamentMenuExpanded = false },
                            enabled = false,
                        )
                    }
                }

                // This row mirrors the tournament row: it shows the title only when the selected
                // event is not a tournament, and "Без привязки" otherwise, including when a
                // tournament is selected.
                ContextCatalogRow(
                    title = "Игровой вечер",
                    value = if (selectedEvent?.tournament == false) selectedEvent.title else "Без привязки",
                    tag = "judge_setup_event_picker",
                    onClick = { eventMenuExpanded = true },
                )
                DropdownMenu(
                    expanded = eventMenuExpanded,
                    onDismissRequest = { eventMenuExpanded = false },
                ) {
                    // The unbind option always comes first in this menu and sends null. Because
                    // there is only one selection, this also clears a selected tournament.
                    DropdownMenuItem(
                        text = { Text("Без привязки") },
                        onClick = {
                            eventMenuExpanded = false
                            onSelectEvent(null)
                        },
                        modifier = Modifier.testTag("judge_setup_event_none"),
                    )
                    // Evenings are the club's non-tournament events. This menu needs no empty
                    // placeholder because the unbind item is always present.
                    clubEvents.filter { !it.tournament }.forEach { event ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(event.title)
                                    Text(
                                        setupEventSubtitle(event),
                                        style = VelviLinReferenceType.systemFootnote,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            onClick = {
                                eventMenuExpanded = false
                                onSelectEvent(event.id)
                            },
                            modifier = Modifier.testTag(AndroidUiTags.judgeEvent(event.id)),
                        )
                    }
                }
            }
            // While loading, a linear bar shows here and the refresh button below swaps its label
            // for a small spinner.
            if (state.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // A non-null error is shown in the error color, and it can appear together with the
            // loading bar.
            state.error?.let {
                Text(
                    text = it,
                    style = VelviLinReferenceType.systemFootnote,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The button is disabled while `state.loading` is true, so a refresh cannot be
            // requested while one is already shown as running.
            TextButton(
                onClick = onRefreshCatalog,
                modifier = Modifier.testTag("judge.setup.refreshCatalog"),
                enabled = !state.loading,
            ) {
                if (state.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("Обновить список")
                }
            }
        }
    }
}

/**
 * Lays out a label above a value, with an "Изменить" button on the right. Only the button runs
 * `onClick`; the rest of the row is not clickable. The `tag` goes on the button so tests can find
 * each picker by it.
 */
@Composable
private fun ContextCatalogRow(
    title: String,
    value: String,
    tag: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                style = VelviLinReferenceType.systemFootnote,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Long event titles are cut at two lines so the button keeps its place at the end of
            // the row.
            Text(value, style = VelviLinReferenceType.systemSubheadline, maxLines = 2)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.testTag(tag),
        ) {
            Text("Изменить")
        }
    }
}
