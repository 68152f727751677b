/*
 * Renders one editable seat of the judge's roster. The row holds a seat badge, an optional profile
 * mark, a name field, an ELO label and a clear button, and a list of player search results can
 * appear beneath it. The row keeps no state of its own: it reads the player snapshot and the setup
 * UI state, and sends every change back through callbacks keyed by the seat number, so the caller
 * must update the state for anything to change on screen. Search results show only on the seat the
 * state marks as actively searching, and never in swap mode, where the seat badge becomes the tap
 * target instead.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.ui.AndroidIdentityMark
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaPlayerSnapshot

@Composable
fun AndroidJudgeRosterSeatRow(
    player: SportsMafiaPlayerSnapshot,
    state: AndroidJudgeSetupUiState,
    swapMode: Boolean,
    onNameChanged: (Int, String) -> Unit,
    onFocusSeat: (Int) -> Unit,
    onChooseSuggestion: (Int, AndroidJudgePlayerSuggestion) -> Unit,
    onRetrySearch: (Int) -> Unit,
    onSwapSeat: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val seat = player.seatNumber
    val isSearchingHere = state.activeSearchSeat == seat && !swapMode
    // Looks up the linked profile by the player's source user id, first by exact key and then by a
    // case-insensitive scan of the map, so an id "AB12" still finds a key "ab12". A null id, or no
    // match, leaves suggestion null.
    val suggestion = player.sourceUserId?.let { id ->
        state.playerProfilesById[id] ?: state.playerProfilesById.entries.firstOrNull { (key, _) ->
            key.equals(id, ignoreCase = true)
        }?.value
    }
    // ELO is shown only when the profile's eloSource is exactly "gomafia", and toInt truncates it,
    // so 1534.8 is displayed as 1534.
    val elo = suggestion?.takeIf { it.eloSource == "gomafia" }?.elo?.toInt()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(15.dp))
            .background(MaterialTheme.colorScheme.surface)
            .then(if (state.swapSeat == seat) Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(15.dp)) else Modifier),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 7.dp, end = 3.dp, bottom = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(
                        if (state.swapSeat == seat) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer,
                    )
                    .clickable(enabled = swapMode) { onSwapSeat(seat) }
                    .semantics { contentDescription = "Место $seat" },
                contentAlignment = Alignment.Center,
            ) { Text("$seat", style = MaterialTheme.typography.labelLarge) }
            if (suggestion != null) AndroidIdentityMark(suggestion.nickname, "", suggestion.avatarUrl.orEmpty(), size = 30)
            // The field always displays player.name and only reports edits through
            // onNameChanged(seat, text). If the caller does not write the new name back, typed
            // characters will not appear.
            BasicTextField(
                value = player.name,
                onValueChange = { onNameChanged(seat, it) },
                modifier = Modifier
                    .weight(1f)
                    .testTag(AndroidUiTags.judgeRosterName(seat))
                    .onFocusChanged { if (it.isFocused) onFocusSeat(seat) }
                    .semantics { contentDescription = "Имя игрока, место $seat" },
                singleLine = false,
                maxLines = 2,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false, imeAction = ImeAction.Done),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn beneath the inner text only while the name is
                        // blank, including a name that is all spaces.
                        if (player.name.isBlank()) Text("Имя игрока", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        inner()
                    }
                },
            )
            // When the player has an id but its profile is missing from the map, a check icon
            // marks the link in place of the avatar.
            if (player.sourceUserId != null && suggestion == null) {
                Icon(Icons.Default.CheckCircle, contentDescription = "Связан с профилем", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            }
            if (elo != null) Text("ELO $elo", modifier = Modifier.testTag("judge.roster.elo.$seat"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            if (player.name.isNotBlank()) {
                // Clearing uses the same onNameChanged path with an empty string, so the caller
                // handles it exactly like typing.
                IconButton(onClick = { onNameChanged(seat, "") }, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Close, contentDescription = "Очистить место $seat", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        if (isSearchingHere) {
            val visibleResults = state.suggestions
            // The loading line does not hide results, so any suggestions already in state can show
            // beneath it while a search runs.
            if (state.searching) Text("Ищу игроков…", modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            visibleResults.forEach { found ->
                TextButton(onClick = { onChooseSuggestion(seat, found) }, modifier = Modifier.fillMaxWidth().testTag(AndroidUiTags.judgeRosterSuggestion(seat, found.id))) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AndroidIdentityMark(found.nickname, "", found.avatarUrl.orEmpty(), size = 34)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(found.nickname, color = MaterialTheme.colorScheme.onSurface)
                            found.clubName?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                            // Each result applies the same rule as the row's ELO: the value
                            // appears only for the "gomafia" source and is truncated to an Int.
                            val suggestionElo = found.elo?.takeIf { found.eloSource == "gomafia" }?.toInt()
                            if (suggestionElo != null) Text("GoMafia ELO $suggestionElo", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // A failed search shows the retry button in place of the empty message. "No players
            // found" appears only when no search is running, the list is empty and the trimmed
            // name has at least three characters, so " ab " (two characters after trimming) shows
            // neither.
            if (state.searchFailed) {
                TextButton(onClick = { onRetrySearch(seat) }) { retryLabel() }
            } else if (!state.searching && visibleResults.isEmpty() && player.name.trim().length >= 3) {
                Text("Игроки не найдены", modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun retryLabel() {
    Text("Поиск не ответил · повторить")
}
