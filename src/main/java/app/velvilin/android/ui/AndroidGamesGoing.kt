/*
 * Renders an event's roster card and, when a roster controller is supplied and allows management,
 * the dialogs for adding and removing participants. The card pairs each displayed nickname with a
 * registration member by position, then looks up that member's player id, arrival, rating and
 * avatar in the event's id-keyed maps. Manage mode is local UI state that shows remove controls
 * and the add button. The controller owns everything else: the search state, the pending
 * additions, the busy and error flags, and which dialog is open. The composable only reads that
 * state and forwards taps to the controller's methods.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidArrivalTime
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.isCanonicalPlayerUuid
import app.velvilin.client.events.RegistrationMember

/**
 * Shared pill shape for the participant-count badge and the inactive manage button.
 */
private val Capsule = RoundedCornerShape(20.dp)

/**
 * Blank-nickname members are skipped, so index i refers to the i-th member that has a nickname.
 * For members [A, "", B], index 1 yields B. The sequence is lazy and stops at the requested
 * element, and an index past the end gives null. Callers rely on the displayed nickname list
 * following this same order.
 */
fun AndroidUpcomingEvent.registrationMemberAtGoingIndex(index: Int): RegistrationMember? =
    registrationMembers.asSequence().filter { it.nickname.isNotBlank() }.elementAtOrNull(index)

/**
 * All parameters after nicks are optional. Without an event, each card is built from the nickname
 * and arrivalTimes alone, and without a roster controller no management controls or dialogs
 * appear.
 */
@Composable
internal fun AndroidGamesGoing(
    nicks: List<String>,
    arrivalTimes: Map<String, String> = emptyMap(),
    event: AndroidUpcomingEvent? = null,
    roster: AndroidEventRosterController? = null,
    onOpenPlayer: ((String?, String, String) -> Unit)? = null,
) {
    val controller = roster
    // Keying on the event id resets manage mode when a different event is shown, and
    // rememberSaveable keeps it across configuration changes.
    var isManaging by rememberSaveable(event?.id) { mutableStateOf(false) }
    // Leaves manage mode whenever management stops being allowed, including when the controller is
    // null, so remove controls cannot outlive the permission.
    LaunchedEffect(controller?.canManage) {
        if (controller?.canManage != true) isManaging = false
    }
    VelviLinCard(
        modifier = Modifier.testTag("games.details.roster.section"),
        tone = VelviLinCardTone.Ios,
        horizontalPadding = 16.dp,
        verticalPadding = 14.dp,
        cornerRadius = 22.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Участники", style = VelviLinReferenceType.systemHeadline)
            // The badge counts the nicknames passed in, not the registration members, so the two
            // can differ when members have blank nicknames.
            Text(
                nicks.size.toString(),
                modifier = Modifier.clip(Capsule).background(Color.White.copy(alpha = 0.08f)).padding(horizontal = 8.dp, vertical = 4.dp),
                color = velviLinMuted,
                style = VelviLinReferenceType.systemCaption.copy(fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.weight(1f))
            if (controller?.canManage == true) {
                if (isManaging) {
                    // Both manage-mode actions are disabled while the controller is busy, so the
                    // roster cannot change mid-request.
                    IconButton(onClick = controller::beginAdd, modifier = Modifier.testTag("event_roster_add"), enabled = !controller.busy) {
                        AddIcon()
                    }
                    TextButton(
                        onClick = { isManaging = false },
                        modifier = Modifier.testTag("games.details.roster.manage.done"),
                        enabled = !controller.busy,
                    ) {
                        DoneLabel()
                    }
                } else {
                    TextButton(
                        onClick = { isManaging = true },
                        modifier = Modifier.clip(Capsule).background(velviLinBlue.copy(alpha = 0.13f)).testTag("games.details.roster.manage"),
                        enabled = !controller.busy,
                    ) {
                        ManageLabel()
                    }
                }
            }
        }
        // An empty list shows a placeholder at least 44dp tall instead of the grid.
        if (nicks.isEmpty()) {
            Text(
                "Пока никто не записался",
                modifier = Modifier.heightIn(min = 44.dp).testTag("event_roster_empty"),
                color = velviLinMuted,
                style = VelviLinReferenceType.systemSubheadline,
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                maxItemsInEachRow = if (LocalDensity.current.fontScale >= 1.3f) 1 else 2,
            ) {
                nicks.forEachIndexed { i, n ->
                    val member = event?.registrationMemberAtGoingIndex(i)
                    // The stored player id is used only if isCanonicalPlayerUuid accepts it; any
                    // other value is treated as missing, and the player id stays null.
                    val directPlayerId = member
                        ?.let { event?.registrationPlayerIdsById?.get(it.id) }
                        ?.takeIf(::isCanonicalPlayerUuid)
                    // Arrival is resolved from the registration-id map and from the nickname-keyed
                    // map. Both are passed on every call, and rosterArrival decides which one to
                    // use.
                    val arrival = AndroidArrivalTime.rosterArrival(
                        registrationId = member?.id,
                        arrivalsById = event?.registrationArrivalsById.orEmpty(),
                        nickname = n,
                        legacyTimesByNickname = arrivalTimes,
                    )
                    // The rating and avatar are looked up by registration id. With no matched
                    // member, they become null and an empty string.
                    val elo = member?.let { event?.registrationGoMafiaEloById?.get(it.id) }
                    val avatarUrl = member?.let { event?.registrationAvatarUrlsById?.get(it.id) }.orEmpty()
                    AndroidRosterMemberCard(
                        nick = n,
                        arrival = arrival.time,
                        photo = avatarUrl,
                        modifier = Modifier.weight(1f),
                        removalTag = member?.id
                            ?.takeIf { controller?.canManage == true && isManaging }
                            ?.let(AndroidUiTags::eventRosterRemove),
                        busy = controller?.busy == true,
                        onRemove = { member?.let { controller?.requestRemove(it) } },
                        arrivalIntent = arrival.intent,
                        playerId = directPlayerId,
                        // Falls back from the canonical player id to the registration id, then to the nickname.
                        profileTag = directPlayerId ?: member?.id ?: n,
                        onOpenPlayer = onOpenPlayer?.let { { it(directPlayerId, n, member?.let { member -> event?.registrationAvatarUrlsById?.get(member.id) }.orEmpty()) } },
                        goMafiaElo = elo,
                    )
                }
            }
        }
        // The controller's error text appears under the roster and also inside the add dialog,
        // with the same test tag in both places.
        controller?.error?.let {
            Text(
                it,
                modifier = Modifier.testTag("event_roster_error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }

    // The add dialog is shown while the controller reports it open; tapping outside calls
    // dismissAdd, and so does the cancel button.
    if (controller?.addDialogOpen == true) {
        AlertDialog(
            onDismissRequest = controller::dismissAdd,
            title = { DialogTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Every keystroke goes straight to updateNickname; any searching that follows is
                    // driven by controller state, not by this view.
                    OutlinedTextField(
                        value = controller.nickname,
                        onValueChange = controller::updateNickname,
                        modifier = Modifier.testTag("event_roster_nickname"),
                        enabled = !controller.busy,
                        label = { NicknameLabel() },
                        singleLine = true,
                    )
                    // Suggestions take priority. When they exist, they are listed in a scroll area
                    // capped at 320dp, and the searching and failure notes appear beneath them
                    // instead of replacing them.
                    if (controller.suggestions.isNotEmpty()) {
                        Column(
                            modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // The saved-players caption appears only when the controller says the
                            // suggestions come from saved players.
                            if (controller.showingSavedPlayers) {
                                Text("Сохранённые игроки", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            controller.suggestions.forEach { player ->
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable(enabled = !controller.busy) { controller.selectPlayer(player) }
                                        .padding(8.dp)
                                        .testTag(AndroidUiTags.eventRosterSuggestion(player.id)),
                                ) {
                                    AndroidIdentityMark(player.nickname, "", player.avatarUrl.orEmpty(), size = 38)
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text(player.nickname, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        val secondary = listOfNotNull(player.fullName?.takeIf(String::isNotBlank), player.clubName?.takeIf(String::isNotBlank)).joinToString(" · ")
                                        if (secondary.isNotBlank()) {
                                            Text(secondary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        }
                                    }
                                    playerEloLabel(player)?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall) }
                                    // A suggestion is marked selected when a pending addition
                                    // already carries its player id; tapping it calls selectPlayer
                                    // again, and this view does not decide whether that adds or
                                    // toggles.
                                    val selected = controller.pendingAdditions.any { it.playerId == player.id }
                                    Text(if (selected) "Выбран" else "Выбрать", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            // These notes appear below existing suggestions, so the results stay
                            // visible while a search is refreshed or after it fails.
                            if (controller.searching) {
                                Text("Обновляем результаты…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            if (controller.searchFailed) {
                                Text(
                                    "Не удалось обновить поиск. Показаны сохранённые профили; можно повторить поиск или добавить ник как гостя.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    } else if (controller.searching) {
                        Text("Ищем игроков…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else if (controller.searchFailed) {
                        Text(
                            "Не удалось выполнить поиск. Можно повторить попытку или добавить ник как гостя.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else if (controller.showingSavedPlayers) {
                        Text("Сохранённые профили появятся здесь.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    } else if (controller.nickname.trim().length in 1..2) {
                        Text("Введите минимум 3 символа для поиска", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                    // Pending additions are listed with their count in a list capped at 150dp;
                    // each can be taken back before submitting.
                    if (controller.pendingAdditions.isNotEmpty()) {
                        Text("В списке на добавление: ${controller.pendingAdditions.size}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        Column(
                            modifier = Modifier.heightIn(max = 150.dp).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            controller.pendingAdditions.forEach { entry ->
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    // An entry with no player id is labelled as a guest, so guests
                                    // and picked players can be told apart in one list.
                                    Text(if (entry.playerId == null) "Гость: ${entry.nickname}" else "Игрок: ${entry.nickname}", modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    TextButton(onClick = { controller.removePending(entry) }, enabled = !controller.busy) { RemovePendingLabel() }
                                }
                            }
                        }
                    }
                    controller.error?.let {
                        Text(it, modifier = Modifier.testTag("event_roster_error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Adding a guest needs only a non-blank nickname and ignores the suggestions
                    // entirely.
                    TextButton(
                        onClick = controller::addGuest,
                        modifier = Modifier.testTag("event_roster_confirm_guest"),
                        enabled = controller.nickname.isNotBlank() && !controller.busy,
                    ) {
                        GuestConfirmLabel()
                    }
                    // Submitting is allowed only when something is pending, and while busy the
                    // label switches to a progress text instead of the count.
                    TextButton(
                        onClick = controller::submitPending,
                        modifier = Modifier.testTag("event_roster_submit"),
                        enabled = controller.pendingAdditions.isNotEmpty() && !controller.busy,
                    ) {
                        Text(if (controller.busy) "Добавляем…" else "Добавить выбранных (${controller.pendingAdditions.size})")
                    }
                }
            },
            dismissButton = { TextButton(onClick = controller::dismissAdd, enabled = !controller.busy) { CancelAddLabel() } },
        )
    }

    // The removal confirmation stays open while the controller holds a target; cancelling and
    // tapping outside both call dismissRemove.
    controller?.removeTarget?.let { member ->
        AlertDialog(
            onDismissRequest = controller::dismissRemove,
            title = { RemoveDialogTitle() },
            text = { Text("Убрать «${member.nickname}» из состава вечера?") },
            confirmButton = {
                TextButton(onClick = controller::removeConfirmed, modifier = Modifier.testTag("event_roster_confirm_remove"), enabled = !controller.busy) {
                    ConfirmRemoveLabel()
                }
            },
            dismissButton = { TextButton(onClick = controller::dismissRemove, enabled = !controller.busy) { CancelRemoveLabel() } },
        )
    }
}

/**
 * A rating is shown only when its source is exactly "gomafia"; any other source, or a null rating,
 * yields null and no label. toInt() drops any fractional part, so 1534.9 shows as "GoMafia ELO
 * 1534".
 */
fun playerEloLabel(player: AndroidJudgePlayerSuggestion): String? =
    player.elo?.takeIf { player.eloSource == "gomafia" }?.let { "GoMafia ELO ${it.toInt()}" }

@Composable
private fun AddIcon() {
    Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить игрока", tint = velviLinBlue)
}

@Composable
private fun DoneLabel() {
    Text(text = "Готово", color = velviLinBlue, style = VelviLinReferenceType.systemCaption)
}

@Composable
private fun ManageLabel() {
    Text(text = "Управлять", color = velviLinBlue, style = VelviLinReferenceType.systemCaption)
}

@Composable
private fun DialogTitle() {
    Text(text = "Добавить участника")
}

@Composable
private fun NicknameLabel() {
    Text(text = "Поиск игрока")
}

@Composable
private fun RemovePendingLabel() {
    Text(text = "Убрать")
}

@Composable
private fun GuestConfirmLabel() {
    Text(text = "В список как гостя")
}

@Composable
private fun CancelAddLabel() {
    Text(text = "Отмена")
}

@Composable
private fun RemoveDialogTitle() {
    Text(text = "Удалить участника?")
}

@Composable
private fun ConfirmRemoveLabel() {
    Text(text = "Удалить")
}

@Composable
private fun CancelRemoveLabel() {
    Text(text = "Отмена")
}
