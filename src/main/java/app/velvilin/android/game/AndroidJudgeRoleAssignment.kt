/*
 * Renders the judge's role-assignment panel for a game snapshot and turns taps into game actions
 * handed to the caller's onAction callback. The panel never changes the snapshot. It reads the
 * assigned seat numbers from it and asks SportsMafiaRoleAssignmentReducer which player is current
 * and which roles may still be given, so the screen only moves on when the caller supplies a new
 * snapshot. The only local state is the flag that opens the reset confirmation dialog.
 * JudgeRoleAssignmentActions simply delegates to the panel, and PhaseButton is the full-width
 * button used to finish the assignment.
 */
package app.velvilin.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaRoleAssignmentReducer

/**
 * Draws the header with undo, the reset control, the count and progress, the chips of roles
 * already given, and then either a finish button or a two-by-two grid of role choices for the
 * current player.
 */
@Composable
internal fun AndroidJudgeRolePanel(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    // A null list is treated as empty, so the count is 0 and both undo and reset start disabled.
    val assignedSeatNumbers = game.assignedRoleSeatNumbers.orEmpty()
    val assignedCount = assignedSeatNumbers.size
    // Remembered so the dialog flag survives recomposition; it is set by the reset control and
    // cleared by every dialog exit.
    val resetRequestState = remember { mutableStateOf(false) }
    val currentPlayerId = SportsMafiaRoleAssignmentReducer.currentPlayerId(game)
    // When the reducer yields an id that matches no player, currentPlayer is null and the panel
    // shows the finished state instead of role choices.
    val currentPlayer = game.players.find { it.id == currentPlayerId }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Раздача ролей",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // Undo is enabled only while at least one role is given. The icon tint drops to 0.28
            // alpha to show the disabled state, because the button's own enabled flag does not
            // change this explicit tint.
            IconButton(
                onClick = {
                    onAction(action(SportsMafiaGameActionKind.UndoLastRoleAssignment))
                },
                enabled = assignedCount > 0,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .testTag("judge.roleAssignment.undo"),
            ) {
                Icon(
                    imageVector = Icons.Filled.Undo,
                    contentDescription = "Отменить последнюю раздачу роли",
                    tint = Color.White.copy(alpha = if (assignedCount > 0) 1f else 0.28f),
                )
            }
        }

        // Reset does not send an action directly; it only opens the confirmation dialog. Because
        // clickable comes before padding, the padded area is part of the touch target.
        Text(
            "Сбросить все роли",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = if (assignedCount > 0) 0.12f else 0.06f))
                .clickable(enabled = assignedCount > 0) { resetRequestState.value = true }
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("judge.roleAssignment.resetAll"),
            color = Color.White.copy(alpha = if (assignedCount > 0) 1f else 0.38f),
            fontWeight = FontWeight.SemiBold,
        )

        // The denominator is fixed at ten seats and is not taken from the player list.
        Text(
            "$assignedCount/10",
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )

        // Each player appears at most once even if a seat number repeats in the assigned list,
        // because the filter walks the players rather than the seats. The result is ordered by
        // seat rather than by assignment order.
        val assignedPlayers = game.players
            .filter { assignedSeatNumbers.contains(it.seatNumber) }
            .sortedBy { it.seatNumber }
        if (assignedPlayers.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most ten chips are drawn, which matches the ten-seat layout.
                assignedPlayers.take(10).forEach { player ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White.copy(alpha = 0.10f))
                            .padding(horizontal = 5.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AndroidJudgeRoleBadge(player.role, Modifier, 14.dp)
                        Text(
                            player.seatNumber.toString(),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // Progress of the assignment across ten seats.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color.White.copy(alpha = 0.12f)),
        ) {
            // For example, 0 assigned gives the 0.02 minimum so a sliver stays visible, 3 gives
            // 0.3, and any count of 10 or more is capped at 1.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = (assignedCount / 10f).coerceIn(0.02f, 1f))
                    .height(5.dp)
                    .background(velviLinBlue, RoundedCornerShape(3.dp)),
            )
        }

        // Null here means the reducer reports no one left to assign, so the only way forward is
        // the finish action.
        if (currentPlayer == null) {
            Text("Роли выданы", color = Color.White, fontWeight = FontWeight.SemiBold)
            PhaseButton(
                title = "Начать речи",
                onClick = {
                    onAction(action(SportsMafiaGameActionKind.FinishRoleAssignment))
                },
            )
        } else {
            // Shows the seat number and name of the player who will receive the next tapped role.
            Text(
                "№${currentPlayer.seatNumber} ${currentPlayer.name}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip has weight 1, so the two chips in a row split its width evenly.
                roleChip(
                    game = game,
                    player = currentPlayer,
                    role = SportsMafiaRole.Civilian,
                    onAction = onAction,
                    modifier = Modifier.weight(1f),
                )
                roleChip(
                    game = game,
                    player = currentPlayer,
                    role = SportsMafiaRole.Mafia,
                    onAction = onAction,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                roleChip(
                    game = game,
                    player = currentPlayer,
                    role = SportsMafiaRole.Don,
                    onAction = onAction,
                    modifier = Modifier.weight(1f),
                )
                roleChip(
                    game = game,
                    player = currentPlayer,
                    role = SportsMafiaRole.Sheriff,
                    onAction = onAction,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // The dialog sits outside the Column and overlays the screen. Confirm clears the flag before
    // sending the reset, so the dialog closes even if the action triggers recomposition.
    if (resetRequestState.value) {
        AlertDialog(
            onDismissRequest = { resetRequestState.value = false },
            title = { Text("Сбросить раздачу всех ролей?") },
            text = { Text("Будет удалена последовательность ролей, сделанная для текущей раздачи.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        resetRequestState.value = false
                        onAction(action(SportsMafiaGameActionKind.ResetRoleAssignment))
                    },
                ) { Text("Сбросить роли") }
            },
            dismissButton = {
                TextButton(onClick = { resetRequestState.value = false }) { Text("Отмена") }
            },
        )
    }
}

/**
 * One tappable role option. Whether it is enabled depends only on the reducer's canAssignRole for
 * this role, not on the player. When disabled, both its dimmer background and text and the ignored
 * taps come from the same flag.
 */
@Composable
private fun roleChip(
    game: SportsMafiaGameSnapshot,
    player: SportsMafiaPlayerSnapshot,
    role: SportsMafiaRole,
    onAction: (SportsMafiaGameAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val enabled = SportsMafiaRoleAssignmentReducer.canAssignRole(game, role)
    Text(
        roleTitle(role),
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = if (enabled) 0.14f else 0.06f))
            .clickable(enabled = enabled) {
                // Builds the action directly with the player id and role, unlike the other
                // controls, which go through the action helper with a kind alone.
                onAction(
                    SportsMafiaGameAction(
                        SportsMafiaGameActionKind.AssignRole,
                        player.id,
                        role,
                    ),
                )
            }
            .padding(vertical = 10.dp)
            .testTag(AndroidUiTags.assignRole(player.seatNumber, role.name)),
        color = Color.White.copy(alpha = if (enabled) 1f else 0.38f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * The player parameter is not used; the panel finds the current player from the snapshot on its
 * own.
 */
@Composable
internal fun JudgeRoleAssignmentActions(
    game: SportsMafiaGameSnapshot,
    player: SportsMafiaPlayerSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    AndroidJudgeRolePanel(game = game, onAction = onAction)
}

/**
 * Clip comes before background so the blue fill is rounded, and clickable comes before padding so
 * the whole padded box responds to taps.
 */
@Composable
internal fun PhaseButton(title: String, onClick: () -> Unit) {
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(velviLinBlue)
            .clickable(onClick = onClick)
            .padding(12.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}
