/*
 * Renders a player's public card by loading statistics for playerId into a statistics store and
 * showing identity, summary, podiums and recent games once a matching snapshot is present.
 * Otherwise it shows a spinner, the store's error with a retry button, or an unavailable notice.
 * Two saved state values can replace the whole card with the full statistics, personal tables or
 * follow settings screen, and the back handler closes those before calling onBack. The store is
 * cancelled whenever it leaves composition.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.session.AndroidPersonalSocialOwner
import app.velvilin.android.session.AndroidPlayerStatisticsStore
import app.velvilin.android.session.AndroidSession

import kotlinx.coroutines.launch

@Composable
internal fun AndroidPublicPlayerCardScreen(
    playerId: String?,
    fallbackNickname: String,
    avatarUrl: String,
    onBack: () -> Unit,
    providedOwner: AndroidPlayerStatisticsStore? = null,
    session: AndroidSession? = null,
    personalSocialOwner: AndroidPersonalSocialOwner? = null,
    clubDirectory: AndroidClosedClubDirectory? = null
) {
    // Keyed on playerId and providedOwner, so changing either builds or picks a different store
    // instance; a supplied store is used as is.
    val store = remember(playerId, providedOwner) { providedOwner ?: AndroidPlayerStatisticsStore() }
    val coroutineScope = rememberCoroutineScope()
    // Only show a loaded snapshot when it belongs to the requested player.
    val snapshot = if (playerId != null) {
        // The match ignores case, so a snapshot for "ABC" counts for a request of "abc". Any other
        // player's value still held by the store is treated as no data.
        store.value?.takeIf { value -> value.progress.playerId.equals(playerId, ignoreCase = true) }
    } else {
        null
    }
    // Keyed on playerId, so opening another player resets this flag; being saveable, it survives
    // configuration changes.
    var fullStatisticsOpen by rememberSaveable(playerId) { mutableStateOf(false) }
    // An empty string shows the card; "tables" and "follows" select the personal sub-screens
    // below.
    var quickTable by rememberSaveable(playerId) { mutableStateOf("") }
    // Reruns whenever playerId or the remembered store changes; a null id loads nothing.
    LaunchedEffect(store, playerId) { playerId?.let { store.load(it) } }
    // Also runs when the remembered store is replaced, so the previous instance is cancelled
    // before the new key's store takes over.
    DisposableEffect(store) {
        onDispose { store.cancel() }
    }
    // Back unwinds in order: full statistics first, then any non-blank quickTable, and only then
    // leaves the card.
    BackHandler {
        when {
            fullStatisticsOpen -> fullStatisticsOpen = false
            quickTable.isNotBlank() -> quickTable = ""
            else -> onBack()
        }
    }
    // Needs a non-null playerId; with a null id the flag is ignored and the card renders.
    if (fullStatisticsOpen && playerId != null) {
        AndroidPlayerStatisticsScreen(
            playerId = playerId,
            owner = store,
            achievements = emptyList(),
            cancelOwnerOnDispose = false,
            onBack = { fullStatisticsOpen = false }
        )
        return
    }
    // If session or personalSocialOwner is missing, quickTable keeps "tables" but the card is
    // drawn, and the next back press only clears it.
    if (
        quickTable == "tables" &&
        session != null &&
        personalSocialOwner != null &&
        playerId != null
    ) {
        AndroidPersonalTablesScreen(
            session = session,
            store = personalSocialOwner.tables,
            currentPlayerId = playerId,
            currentNickname = fallbackNickname,
            onBack = { quickTable = "" },
            closedClubDirectory = clubDirectory
        )
        return
    }
    // Unlike the tables route, this one does not need a playerId.
    if (quickTable == "follows" && session != null && personalSocialOwner != null) {
        AndroidPlayerFollowSettingsScreen(
            session = session,
            store = personalSocialOwner.follows,
            onBack = { quickTable = "" }
        )
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .testTag("public_player_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This back action calls onBack directly, without the stepwise unwinding of the
        // BackHandler.
        VelviLinInlineNavigation(
            title = "Игрок",
            leading = {
                VelviLinInlineAction(
                    title = "Назад",
                    onClick = onBack,
                    modifier = Modifier.testTag("public_player_card_back")
                )
            }
        )
        // weight(1f) gives the scrolling content the remaining height, which keeps the full
        // statistics button below it pinned to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (playerId != null) {
                PublicPlayerIdentity(fallbackNickname, avatarUrl)
                // Personal actions appear only when both session and personalSocialOwner are
                // supplied. The tables callback ignores its two arguments and only switches the
                // route.
                if (session != null && personalSocialOwner != null) {
                    AndroidPersonalPlayerActions(
                        session = session,
                        playerId = playerId,
                        displayName = fallbackNickname,
                        follows = personalSocialOwner.follows,
                        tables = personalSocialOwner.tables,
                        onInvite = { _, _ -> quickTable = "tables" },
                        onOpenFollowSettings = { quickTable = "follows" }
                    )
                }
            }
            // Without a player id there is nothing to load, so only the fallback identity and a
            // notice are shown.
            if (playerId == null) {
                PublicPlayerIdentity(fallbackNickname, avatarUrl)
                VelviLinCard(tone = VelviLinCardTone.Ios, contentPadding = 16.dp) {
                    Text("Публичная карточка пока недоступна.")
                }
            } else if (snapshot != null) {
                // The projection is rebuilt from the snapshot on every recomposition;
                // fallbackNickname is passed through for when progress lacks a name.
                val projection = projectAndroidPublicPlayerCard(
                    progress = snapshot.progress,
                    fallbackNickname = fallbackNickname,
                    tournaments = snapshot.tournaments
                )
                PublicPlayerSummary(projection)
                // Shown only when the projection has a notice, in the error color.
                projection.reviewNotice?.let { notice ->
                    VelviLinCard(tone = VelviLinCardTone.Ios, contentPadding = 16.dp) {
                        Text(
                            text = notice,
                            color = MaterialTheme.colorScheme.error,
                            style = VelviLinReferenceType.Subheadline
                        )
                    }
                }
                PublicPlayerPodiums(projection.podiums)
                PublicPlayerGames(projection.recentGames)
            } else if (store.isLoading) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = "Загружаем публичную карточку…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                VelviLinCard(tone = VelviLinCardTone.Ios, contentPadding = 16.dp) {
                    // Falls back to a fixed message when the store reports no error text.
                    Text(
                        text = store.error ?: "Публичная статистика пока недоступна.",
                        style = VelviLinReferenceType.Subheadline
                    )
                    VelviLinCompactSecondaryButton(
                        label = "Повторить",
                        onClick = {
                            coroutineScope.launch { store.load(playerId) }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("public_player_card.retry")
                    )
                }
            }
        }
        // Drawn outside the scrolling column and only for a matching snapshot, so full statistics
        // can be opened only when playerId is non-null.
        if (snapshot != null) {
            VelviLinPrimaryButton(
                title = "Вся статистика",
                onClick = { fullStatisticsOpen = true },
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .testTag("public_player_card_full_statistics")
            )
        }
    }
}
