/*
 * Provides two judge editors for a game result: a bottom sheet that sets one player's extra plus
 * or minus points, and a dialog that renames a player and can link a found profile. While the
 * points sheet is open, it keeps the value as whole tenths and turns it back into a Double only
 * when it calls onSave. Quick chips save at once, while the wheel only changes a draft that the
 * confirm button saves. The player dialog keeps the name and linked id as local state, sends
 * queries out through onSearch and shows whatever searchState holds.
 */
package app.velvilin.android.game

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaPlayerSnapshot

import java.util.Locale
import kotlin.math.max

// Quick-pick values in tenths of a point.
private val quickPointTicks = listOf(0, 1, 2, 3, 5, 10)

/**
 * The value is always unsigned, and positive only picks the title, the accent color and the sign
 * in labels. The starting value is rounded to tenths, so 1.37 becomes 14 ticks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AndroidJudgePointsEditor(
    playerName: String,
    positive: Boolean,
    initialValue: Double,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit,
) {
    // Points are edited in tenths so the wheel steps by 0.1.
    val initialTicks = kotlin.math.round(initialValue * 10).toInt()
    // The draft is keyed on player, sign and starting value, so opening the sheet for another
    // player or sign starts from that value again.
    var tempTenths by remember(playerName, positive, initialValue) { mutableStateOf(initialTicks) }
    // The wheel's upper value is at least 50 ticks (5,0 points) and always 10 ticks past the
    // start, so a start of 62 ticks gives 72.
    val maxWheelTicks = max(50, initialTicks + 10)
    val accent = Color(if (positive) 0xFF3C9A74 else 0xFFB85F72)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1B2943),
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    Text(
                        text = if (positive) "Дополнительный плюс" else "Минус",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = playerName,
                        color = Color(0xFFA9B8D0),
                        fontSize = 14.sp,
                    )
                }
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.semantics { contentDescription = "Закрыть" },
                ) {
                    Text("×", fontSize = 24.sp)
                }
            }

            Text("Быстро поставить", color = Color(0xFFA9B8D0), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip calls onSave directly with its value and never touches the draft. A
                // chip is highlighted, and marked selected for accessibility, only when the draft
                // equals its tick, so a start of 0.5 highlights the 5 chip.
                quickPointTicks.forEach { tick ->
                    val points = tick / 10.0
                    val selectedChip = tick == tempTenths
                    OutlinedButton(
                        onClick = { onSave(points) },
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp)
                            .testTag(AndroidUiTags.judgeResultQuickPoint(positive, tick))
                            .semantics { selected = selectedChip },
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (selectedChip) accent else Color.Transparent,
                            contentColor = Color.White,
                        ),
                        border = BorderStroke(1.dp, if (selectedChip) accent else Color.White.copy(alpha = 0.18f)),
                    ) {
                        // Zero is shown bare. Other values get "+" or the minus sign "−" plus
                        // comma formatting, so tick 5 on a minus sheet reads "−0,5".
                        Text(
                            text = if (points == 0.0) "0" else "${if (positive) "+" else "−"}${points.pointText()}",
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            Text("Своё значение · прокрутите колесо по 0,1", color = Color(0xFFA9B8D0), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The wheel's callback only replaces the draft, so nothing is saved until the confirm
            // button below is pressed.
            AndroidJudgePointsWheel(tempTenths, maxWheelTicks, accent) { tempTenths = it }
            // Converts ticks back to points, so 13 ticks saves 1.3.
            Button(
                onClick = { onSave(tempTenths / 10.0) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("judge_result_point_save"),
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) {
                Text("Готово · ${if (positive) "+" else "−"}${(tempTenths / 10.0).pointText()}")
            }
        }
    }
}

/**
 * Formats with Locale.US so the separator is always a dot before it is swapped for a comma,
 * whatever the device locale; 2.0 becomes "2,0".
 */
private fun Double.pointText(): String = String.format(Locale.US, "%.1f", this).replace('.', ',')

@Composable
internal fun AndroidJudgeResultPlayerEditor(
    player: SportsMafiaPlayerSnapshot,
    searchState: AndroidJudgePlayerSearchState,
    onSearch: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String, String?) -> Unit,
) {
    // Keyed on player.id, so the text survives recomposition but resets when a different player is
    // edited.
    var name by remember(player.id) { mutableStateOf(player.name) }
    // Starts from the snapshot's link, which may be null. A null here means the name is saved
    // without a profile.
    var sourceUserId by remember(player.id) { mutableStateOf(player.sourceUserId) }
    // Confirm sends the trimmed name and the current link, and is disabled while the name is blank
    // or only spaces.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Игрок №${player.seatNumber}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any typed change drops the profile link, since the edited text may no longer
                // match that profile. Every keystroke also sends a new query through onSearch.
                OutlinedTextField(
                    value = name,
                    onValueChange = { value ->
                        name = value
                        sourceUserId = null
                        onSearch(value)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("judge_result_name_field"),
                    label = { Text("Имя игрока") },
                    singleLine = true,
                )
                // Shown only while a profile is linked, naming the text that will be saved.
                if (sourceUserId != null) Text("Профиль выбран: $name")
                if (searchState.loading) Text("Ищем игроков…")
                if (searchState.failed) Text("Поиск недоступен. Имя можно сохранить без профиля.")
                // Each hit shows its nickname and, when present, its club, joined by " · ".
                // Tapping a hit copies its nickname into the field and links its id, then sends an
                // empty query through onSearch.
                searchState.hits.forEach { hit ->
                    Text(
                        text = listOfNotNull(hit.nickname, hit.clubName).joinToString(" · "),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                name = hit.nickname
                                sourceUserId = hit.id
                                onSearch("")
                            }
                            .padding(vertical = 6.dp)
                            .testTag(AndroidUiTags.judgeResultSuggestion(hit.id)),
                    )
                }
                // Always shown, below any hits, to explain the difference between a linked profile
                // and a plain name.
                Text("Выберите найденный профиль, чтобы связать результат с игроком. Имя без выбора сохранится отдельно.")
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(name.trim(), sourceUserId) },
                enabled = name.isNotBlank(),
                modifier = Modifier.testTag("judge_result_player_save"),
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}
