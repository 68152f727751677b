/*
 * Renders the settings screen where a signed-in user controls whether followers get alerts about
 * them and manages the players they follow. All data comes from the store's state and all changes
 * go through store calls launched in a composition-bound coroutine scope. Settings load when the
 * screen enters composition and again whenever the session's user or token changes, and pending
 * store work is cancelled when the screen leaves. Every switch and action is disabled while the
 * store reports busy, which keeps a second change from starting before the first finishes.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.session.AndroidPlayerFollowsStore
import app.velvilin.android.session.AndroidSession
import kotlinx.coroutines.launch

/**
 * Takes the session only as a reload key and leaves everything else to the store, so the screen
 * holds no state of its own beyond the coroutine scope.
 */
@Composable
fun AndroidPlayerFollowSettingsScreen(
    session: AndroidSession,
    store: AndroidPlayerFollowsStore,
    onBack: () -> Unit,
) {
    // Read on every recomposition, so each widget below reflects whatever snapshot the store
    // exposes at that moment.
    val state = store.state
    // Jobs launched here are cancelled when the screen leaves composition, so a store call may be
    // cut short if the user navigates back mid-request.
    val scope = rememberCoroutineScope()

    // Keyed on both user id and token, so signing in as someone else or refreshing the token
    // cancels the running load and starts a new one.
    LaunchedEffect(session.userId, session.token) {
        store.loadSettings()
    }
    // Keyed on the store, so swapping in a different store instance also cancels the old one's
    // pending work before the new effect is set up.
    DisposableEffect(store) {
        onDispose { store.cancelPending() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .testTag("player_follows.settings"),
        verticalArrangement = Arrangement.Top,
    ) {
        VelviLinInlineNavigation(
            title = "Подписки",
            leading = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад",
                        tint = velviLinText,
                    )
                }
            },
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            VelviLinCard(
                modifier = Modifier.testTag("player_follows.privacy"),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = "Оповещения для подписчиков",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "Разрешить уведомления о моих публичных открытых играх и опубликованных достижениях. Закрытые приглашения сюда не входят.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Copied to a local so the null check smart-casts, since the property on state
                    // cannot be smart-cast directly.
                    val privacy = state.privacy
                    // A null privacy means it either has not loaded yet or failed, and the
                    // fallback text distinguishes the two by the busy flag.
                    if (privacy != null) {
                        // The switch shows the stored value rather than its own, so it only moves
                        // after setPrivacy updates the store's state.
                        Switch(
                            checked = privacy.allowFollowerNotifications,
                            onCheckedChange = { value ->
                                scope.launch { store.setPrivacy(value) }
                            },
                            enabled = !state.busy,
                            modifier = Modifier.testTag("player_follows.privacy.switch"),
                        )
                    } else {
                        Text(
                            text = if (state.busy) "Загрузка…" else "Настройка недоступна",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.testTag("player_follows.privacy_status"),
                        )
                    }
                }
            }

            // Shown whenever the store carries an error, independent of whether privacy or follows
            // loaded.
            state.error?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Offered only when loading has finished without privacy data, so it never appears
            // alongside the loading text.
            if (state.privacy == null && !state.busy) {
                VelviLinInlineAction(
                    title = "Повторить",
                    onClick = { scope.launch { store.loadSettings() } },
                )
            }

            Text(
                text = "Игроки, за которыми вы следите",
                style = VelviLinReferenceType.systemHeadline,
            )

            Column(
                modifier = Modifier.testTag("player_follows.rows"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                state.follows.forEach { item ->
                    val playerId = item.playerId
                    // Lowercased only for test tags, so two ids differing just in case would yield
                    // the same tag.
                    val playerKey = playerId.lowercase()
                    VelviLinCard(
                        modifier = Modifier.testTag("player_follows.row_$playerKey"),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A null or blank nickname falls back to a generic label rather than
                            // showing an empty title.
                            Text(
                                text = item.nickname?.takeIf { it.isNotBlank() } ?: "Игрок",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            FollowInterestRow(
                                label = "Открытые игры",
                                value = item.notifyOpenEvents,
                                busy = state.busy,
                                modifier = Modifier.testTag("player_follows.open_events_$playerKey"),
                                switchTag = "player_follows.open_events_switch_$playerKey",
                            ) { value ->
                                scope.launch {
                                    // The store takes both flags at once, so the untouched one is
                                    // resent from this row's item; turning off open games while
                                    // achievements are on sends (playerId, false, true).
                                    store.setInterest(
                                        playerId,
                                        value,
                                        item.notifyAchievements,
                                    )
                                }
                            }
                            FollowInterestRow(
                                label = "Достижения",
                                value = item.notifyAchievements,
                                busy = state.busy,
                                modifier = Modifier.testTag("player_follows.achievements_$playerKey"),
                                switchTag = "player_follows.achievements_switch_$playerKey",
                            ) { value ->
                                scope.launch {
                                    // Mirrors the open-games handler with the roles swapped,
                                    // keeping the current open-games flag and sending only the new
                                    // achievements value.
                                    store.setInterest(
                                        playerId,
                                        item.notifyOpenEvents,
                                        value,
                                    )
                                }
                            }
                            // Unfollowing is a setFollow call with false; the row disappears only
                            // once the store's follows list drops the player.
                            VelviLinInlineAction(
                                title = "Отписаться",
                                onClick = { scope.launch { store.setFollow(playerId, false) } },
                                modifier = Modifier.testTag("player_follows.unfollow_$playerKey"),
                                !state.busy,
                            )
                        }
                    }
                }
                // Hidden while busy so that an initial load does not flash the empty message
                // before follows arrive.
                if (state.follows.isEmpty() && !state.busy) {
                    Text(
                        text = "Пока нет подписок.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Draws one labeled switch per interest flag; the label takes all width left after the switch, and
 * the switch reports changes straight to onChange without holding local state, so it flips only
 * when the caller's value changes.
 */
@Composable
private fun FollowInterestRow(
    label: String,
    value: Boolean,
    busy: Boolean,
    modifier: Modifier = Modifier,
    switchTag: String,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = value,
            onCheckedChange = onChange,
            enabled = !busy,
            modifier = Modifier.testTag(switchTag),
        )
    }
}
