/*
 * Shows follow and invite actions for another player's profile, driven by the follows store and
 * the personal tables store. When the session or target changes, both stores are asked to load
 * data for the target. Each store's state is then used only if it was recorded for the same player
 * id, compared case-insensitively. Unfollowing is immediate, while following goes through an
 * interests dialog and is saved with setInterest. Any store error shows one message with a retry
 * that reloads both stores.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.isCanonicalPlayerUuid
import app.velvilin.android.session.AndroidPersonalTablesStore
import app.velvilin.android.session.AndroidPlayerFollowsStore
import app.velvilin.android.session.AndroidSession

import kotlinx.coroutines.launch

@Composable
internal fun AndroidPersonalPlayerActions(
    session: AndroidSession?,
    playerId: String?,
    displayName: String,
    follows: AndroidPlayerFollowsStore?,
    tables: AndroidPersonalTablesStore?,
    onInvite: (String, String) -> Unit,
    onOpenFollowSettings: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Actions are only offered for canonical player UUIDs.
    val target = playerId?.takeIf(::isCanonicalPlayerUuid)
    val followState = follows?.state
    // Follow data is dropped unless targetRequestedPlayerId matches target, so data still held for
    // a previously viewed player is not shown here.
    val follow = followState?.takeIf { it.targetRequestedPlayerId.equals(target, ignoreCase = true) }?.target
    val tableState = tables?.state
    val actions = tableState?.takeIf { it.playerActionsPlayerId.equals(target, ignoreCase = true) }?.playerActions
    // Keyed on target and the current following flag, so a new profile or a change in follow
    // status recreates this as false and closes the dialog.
    var showFollowInterests = remember(target, follow?.following) { mutableStateOf(false) }
    // Interest defaults are open events on and achievements off, recreated for each target.
    var followOpenEvents = remember(target) { mutableStateOf(true) }
    var followAchievements = remember(target) { mutableStateOf(false) }
    val userId = session?.userId
    val sessionToken = session?.token

    // Keyed on user id, token and target, so a new login, a changed token or another profile
    // triggers a fresh load. It sits before the early return, so it is registered even when
    // nothing else is drawn, and it checks the session itself.
    LaunchedEffect(userId, sessionToken, target) {
        if (session != null) {
            target?.let { playerId ->
                follows?.loadTarget(playerId)
                tables?.checkPlayer(playerId)
            }
        }
    }
    // Without a session or a canonical UUID, no actions are rendered.
    if (session == null || target == null) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button appears only when the store reports canFollow. Pressing it while following
        // unfollows at once. Otherwise it opens the interests dialog, and nothing is subscribed
        // until the user saves.
        if (follow?.canFollow == true) {
            VelviLinSecondaryButton(
                text = if (follow.following) "Вы следите" else "Следить",
                onClick = {
                    if (follow.following) scope.launch { follows?.setFollow(target, false) } else {
                        // Defaults are reset on every opening, so choices from a dialog that was
                        // cancelled do not carry over.
                        followOpenEvents.value = true
                        followAchievements.value = false
                        showFollowInterests.value = true
                    }
                },
                enabled = followState?.busy != true,
                modifier = Modifier.testTag("player_actions.follow_${target.lowercase()}"),
            )
            // Interest settings for an existing follow are handled by the caller through
            // onOpenFollowSettings.
            if (follow.following) {
                VelviLinInlineAction(
                    title = "Настроить интересы",
                    onClick = onOpenFollowSettings,
                    enabled = followState?.busy != true,
                    modifier = Modifier.testTag("player_actions.follow_settings"),
                )
            }
        }
        // Only the reason recipient_unavailable gets an explanation. Any other unavailable reason
        // shows nothing.
        if (actions?.canInvite == true) {
            VelviLinSecondaryButton(
                text = "Позвать за стол",
                onClick = { onInvite(target, displayName) },
                enabled = tables?.state?.busy != true,
                modifier = Modifier.testTag("player_actions.invite_${target.lowercase()}"),
            )
        } else if (actions?.unavailableReason == "recipient_unavailable") {
            Text(
                "Для этого профиля пока нельзя отправить приглашение.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // One message covers errors from either store. Retry starts both loads as separate
        // coroutines, so each reload runs on its own, and the retry button is not disabled while
        // busy.
        if (followState?.error != null || tableState?.error != null) {
            Text(
                "Не удалось загрузить действия. Проверьте соединение и повторите.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            VelviLinInlineAction(
                title = "Повторить",
                onClick = {
                    scope.launch { follows?.loadTarget(target) }
                    scope.launch { tables?.checkPlayer(target) }
                },
            )
        }
    }
    // The dialog is drawn outside the column and is shown only while the flag is set by the follow
    // button.
    if (showFollowInterests.value) {
        AlertDialog(
            onDismissRequest = { showFollowInterests.value = false },
            title = { Text("Следить за $displayName") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The checkboxes below write straight into the remembered interest states that
                    // the save button reads.
                    Text("Выберите уведомления. Подписка включится только после сохранения.", style = MaterialTheme.typography.bodyMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = followOpenEvents.value,
                            onCheckedChange = { followOpenEvents.value = it },
                            modifier = Modifier.testTag("player_actions.interest.open_events"),
                        )
                        Text("Открытые игры")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = followAchievements.value,
                            onCheckedChange = { followAchievements.value = it },
                            modifier = Modifier.testTag("player_actions.interest.achievements"),
                        )
                        Text("Достижения")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch { follows?.setInterest(target, followOpenEvents.value, followAchievements.value) }
                        showFollowInterests.value = false
                    },
                    enabled = followState?.busy != true,
                    modifier = Modifier.testTag("player_actions.follow_save"),
                ) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { showFollowInterests.value = false }) { Text("Отмена") }
            },
            modifier = Modifier.testTag("player_actions.follow_interests"),
        )
    }
}
