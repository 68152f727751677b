/*
 * Builds the judge's result screen for a finished game. It shows a lazy list with a header, a
 * summary card, optional messages, player cards in seat order, protocol notes, export and rating
 * sections and a new-game button. Tapping a card sets the editor state, and the matching editor is
 * drawn after the list. A saved point edit is rounded, passed to onPoints at once and then offered
 * for undo through a snackbar. The editor, the snackbar host and the pending save job are all
 * remembered per game id, so they reset when another game is shown.
 */
package app.velvilin.android.game

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaCompletedGameReducer
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaProtocolPointBreakdown
import app.velvilin.shared.SportsMafiaWinningTeam
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/**
 * Palette for the result screen; resultMuted is internal, so it is visible to the whole module,
 * while the others are private to this file.
 */
private val resultInk = Color(0xFF0B1223)
private val resultCard = Color(0xFF1B2943)
private val resultBlue = Color(0xFF4D8DFF)
internal val resultMuted = Color(0xFFA9B8D0)

/**
 * Stateless about the game itself: every change goes out through the callbacks, and the screen
 * redraws from the next snapshot. Only the open editor and the undo snackbar are held locally.
 */
@Composable
internal fun AndroidJudgeCompletedGameScreen(
    game: SportsMafiaGameSnapshot,
    demoClubName: String?,
    demoExpiresAt: String?,
    statusMessage: String?,
    accessMessage: String?,
    onBack: () -> Unit,
    onNewGame: () -> Unit,
    newGameLabel: String,
    onHistory: () -> Unit,
    onPoints: (String, Boolean, Double) -> Unit,
    onPlayer: (String, String, String?) -> Unit,
    playerSearch: AndroidJudgePlayerSearchState,
    onSearchPlayer: (String) -> Unit,
    showPublicRating: Boolean,
    rating: AndroidJudgeResultRatingState,
    onRefreshRating: () -> Unit,
    showRemovalRecovery: Boolean,
    onRecoverRemoval: () -> Unit,
    protocolExport: AndroidJudgeProtocolExportState,
    canExportProtocol: Boolean,
    onExportProtocol: () -> Unit,
    onProtocolShareConsumed: () -> Unit,
    onProtocolShareUnavailable: () -> Unit,
) {
    // A downloaded protocol is handed to the share sheet once; the URI is then consumed, or
    // reported as unavailable when no app can take it.
    val context = LocalContext.current
    // Keyed on the URI, so the effect runs again only when a different URI arrives; a null URI
    // leaves it with nothing to do.
    LaunchedEffect(protocolExport.shareUri) {
        val uri = protocolExport.shareUri ?: return@LaunchedEffect
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI carried in
        // EXTRA_STREAM.
        val send = Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // A null chooser title leaves the platform default; if startActivity throws, the
            // consumed callback below is skipped.
            context.startActivity(Intent.createChooser(send, null))
            // Called only after the chooser has started, so a failed start is reported through the
            // unavailable branch instead.
            onProtocolShareConsumed()
        } catch (_: ActivityNotFoundException) {
            onProtocolShareUnavailable()
        }
    }
    // Keyed on game.id, so switching games drops any editor that was opened for a player of the
    // previous game.
    var editor by remember(game.id) { mutableStateOf<AndroidJudgeResultEditor?>(null) }
    // A fresh host per game means a pending undo snackbar from another game does not carry over.
    val snackbarHostState = remember(game.id) { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Gives the undo coroutine the current snapshot rather than the one captured when it was
    // launched; the id check below depends on this.
    val latestSnapshot = rememberUpdatedState(game)
    // Holds the coroutine that waits on the current undo snackbar, so the next edit can cancel it.
    var savePointsJob by remember(game.id) { mutableStateOf<Job?>(null) }
    BoxWithConstraints {
        // Below 840dp each player card takes its own row; at 840dp and wider, cards are paired two
        // per row.
        val compact = maxWidth < 840.dp
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(resultInk)
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("judge_result_screen"),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(Modifier.widthIn(max = 920.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onBack) { Text("‹") }
                    Text("Итог игры", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    TextButton(onHistory, modifier = Modifier.testTag("judge_result_history")) { Text("История судей") }
                }
            }
            item {
                Column(
                    Modifier.widthIn(max = 920.dp).fillMaxWidth().background(Color(0xFF19345C), RoundedCornerShape(22.dp)).padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(game.title.uppercase(), color = Color(0xFFB5CFFF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // With no winning team set, a generic completed-game title is shown instead.
                    Text(game.winningTeam?.let { winningTeamTitle(it) } ?: "Игра завершена", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                    Text("${game.players.size} игроков · результат сохранён на устройстве", color = resultMuted, fontSize = 13.sp)
                    if (demoClubName != null) {
                        // Only the first ten characters of the expiry string are shown; without an
                        // expiry, just the club name follows the demo label.
                        Text("Пробный режим · $demoClubName${demoExpiresAt?.let { " · до ${it.take(10)}" } ?: ""}", color = Color(0xFFB5CFFF), fontSize = 12.sp)
                    }
                }
            }
            // Each message gets its own list item only when it is non-null: green for status, red
            // for access.
            statusMessage?.let { item { Text(it, modifier = Modifier.widthIn(max = 920.dp).fillMaxWidth(), color = Color(0xFF9BE2AE)) } }
            accessMessage?.let { item { Text(it, modifier = Modifier.widthIn(max = 920.dp).fillMaxWidth(), color = Color(0xFFFFB4AB)) } }
            item { AndroidJudgeResultEditHint() }
            // Example: nine players on a wide screen give rows of seats 1–2, 3–4, 5–6, 7–8 and 9.
            // Each row's key is the id of its first player.
            val rows = game.players.sortedBy { it.seatNumber }.chunked(if (compact) 1 else 2)
            items(rows, key = { it.first().id }) { row ->
                Row(Modifier.widthIn(max = 920.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { player ->
                        val breakdown = SportsMafiaCompletedGameReducer.pointBreakdown(game, player.id)
                        if (breakdown != null) {
                            AndroidJudgeResultPlayerRow(
                                modifier = Modifier.weight(1f),
                                game = game,
                                player = player,
                                score = breakdown,
                                onScore = { positive -> editor = AndroidJudgeResultEditor.Points(player.id, positive) },
                                onPlayer = { editor = AndroidJudgeResultEditor.Player(player.id) },
                            )
                        }
                    }
                }
            }
            // The protocol card appears only when the reducer reports best-move or note entries.
            if (SportsMafiaCompletedGameReducer.hasProtocolEntries(game)) {
                item { AndroidJudgeResultProtocol(game) }
            }
            if (showRemovalRecovery) {
                item { AndroidJudgeRemovalRecoveryAction(onRecoverRemoval, Modifier.widthIn(max = 920.dp)) }
            }
            // The button is disabled while a download runs, and any export error is shown only
            // when export is allowed at all.
            if (canExportProtocol) {
                item {
                    TextButton(onExportProtocol, enabled = !protocolExport.loading, modifier = Modifier.widthIn(max = 920.dp).fillMaxWidth()) {
                        Text(if (protocolExport.loading) "Скачиваем протокол…" else "Скачать протокол")
                    }
                }
                protocolExport.error?.let { item { Text(it, modifier = Modifier.widthIn(max = 920.dp).fillMaxWidth(), color = Color(0xFFFFB4AB)) } }
            }
            // Without the rating section, a small spacer keeps a gap above the new-game button.
            if (showPublicRating) {
                item { AndroidJudgeResultRatingSection(game, rating, onRefreshRating) }
            } else {
                item { Spacer(Modifier.height(4.dp)) }
            }
            item {
                Button(onNewGame, modifier = Modifier.widthIn(max = 920.dp).fillMaxWidth().testTag("judge_result_new_game")) {
                    Text(newGameLabel)
                }
            }
        }
        // Drawn after the list inside the same box, so the snackbar overlays the bottom of the
        // list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 600.dp)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            snackbar = { Snackbar(it) },
        )
    }
    // The editor is drawn outside the list and resolved against the current snapshot; if the
    // player or breakdown is no longer found, nothing is drawn.
    when (val active = editor) {
        is AndroidJudgeResultEditor.Points -> {
            // The player lookup supplies the name and seat for the editor and the snackbar text.
            val player = game.players.firstOrNull { it.id == active.playerId }
            val breakdown = SportsMafiaCompletedGameReducer.pointBreakdown(game, active.playerId)
            if (player != null && breakdown != null) {
                AndroidJudgePointsEditor(
                    playerName = player.name,
                    positive = active.positive,
                    initialValue = if (active.positive) breakdown.positive else breakdown.negative,
                    onDismiss = { editor = null },
                    onSave = { rawValue ->
                        val oldValue = if (active.positive) breakdown.positive else breakdown.negative
                        val sanitised = kotlin.math.round(rawValue * 10.0) / 10.0
                        editor = null
                        if (abs(sanitised - oldValue) > 0.0001) {
                            // Cancelling the previous wait and dismissing its snackbar leaves only
                            // the newest edit open to undo.
                            savePointsJob?.cancel()
                            snackbarHostState.currentSnackbarData?.dismiss()
                            // The new value is applied before the snackbar appears; undo is a
                            // second onPoints call, not a delayed commit.
                            onPoints(active.playerId, active.positive, sanitised)
                            // The message reads, for example, "№3 name: 1,0 → 1,5", using the
                            // comma format from formatPoints.
                            savePointsJob = scope.launch {
                                val result = snackbarHostState.showSnackbar(
                                    message = "№${player.seatNumber} ${player.name}: ${formatPoints(oldValue)} → ${formatPoints(sanitised)}",
                                    actionLabel = "Отменить",
                                )
                                // Undo only while the same game is still shown
                                if (result == SnackbarResult.ActionPerformed && latestSnapshot.value.id == game.id) {
                                    // Writes back the value read from the breakdown when this
                                    // editor was composed, on the same positive or negative side.
                                    onPoints(active.playerId, active.positive, oldValue)
                                }
                            }
                        }
                    },
                )
            }
        }
        is AndroidJudgeResultEditor.Player -> {
            // Closing this editor either way clears the search query by sending an empty string
            // before the editor state is reset.
            val player = game.players.firstOrNull { it.id == active.playerId }
            if (player != null) {
                AndroidJudgeResultPlayerEditor(
                    player = player,
                    searchState = playerSearch,
                    onSearch = onSearchPlayer,
                    onDismiss = {
                        onSearchPlayer("")
                        editor = null
                    },
                    onSave = { name, club -> onPlayer(player.id, name, club); onSearchPlayer(""); editor = null },
                )
            }
        }
        // No editor is open, so nothing is drawn on top of the list.
        null -> Unit
    }
}

/**
 * Heads the player cards: the section title and the hint that points are edited by tapping them.
 */
@Composable
private fun AndroidJudgeResultEditHint() {
    Row(Modifier.widthIn(max = 920.dp).fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Протокол игроков", modifier = Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Нажмите на очки для правки", color = resultMuted, fontSize = 11.sp)
    }
}

/**
 * One player card. The card is highlighted when victory points are above zero, the name area opens
 * the player editor, and the plus and minus chips open the points editor for that side.
 */
@Composable
private fun AndroidJudgeResultPlayerRow(
    modifier: Modifier,
    game: SportsMafiaGameSnapshot,
    player: SportsMafiaPlayerSnapshot,
    score: SportsMafiaProtocolPointBreakdown,
    onScore: (Boolean) -> Unit,
    onPlayer: () -> Unit,
) {
    Column(
        modifier
            .background(if (score.victory > 0.0) Color(0xFF18345A) else resultCard, RoundedCornerShape(18.dp))
            .testTag(AndroidUiTags.judgeResultPlayer(player.seatNumber))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(36.dp).background(Color(0xFF2B4775), RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                Text(player.seatNumber.toString(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Column(
                Modifier.weight(1f).clickable(onClick = onPlayer).testTag(AndroidUiTags.judgeResultEditPlayer(player.seatNumber)),
            ) {
                Text(player.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    roleTitle(player) + (if (player.sourceUserId != null) " · профиль" else "") + " · изменить имя",
                    color = resultMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatPoints(score.total), color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text("БАЛЛЫ", color = resultMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
        // In a draw the victory, positive and negative chips are hidden, so points cannot be
        // edited from this card.
        if (game.winningTeam != SportsMafiaWinningTeam.Draw) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (score.victory > 0.0) "Победа +1" else "Победа 0",
                    modifier = Modifier.weight(1f),
                    color = resultBlue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "+ ${formatPoints(score.positive)}  ✎",
                    modifier = Modifier
                        .background(Color(0xFF235047), RoundedCornerShape(10.dp))
                        .clickable { onScore(true) }
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                        .testTag(AndroidUiTags.judgeResultPositive(player.seatNumber)),
                    color = Color(0xFFB6F1C4),
                    fontSize = 12.sp,
                )
                Text(
                    "− ${formatPoints(score.negative)}  ✎",
                    modifier = Modifier
                        .background(Color(0xFF583B49), RoundedCornerShape(10.dp))
                        .clickable { onScore(false) }
                        .padding(horizontal = 10.dp, vertical = 10.dp)
                        .testTag(AndroidUiTags.judgeResultNegative(player.seatNumber)),
                    color = Color(0xFFFFC0B6),
                    fontSize = 12.sp,
                )
            }
            // A display-only formula: the total shown is score.total from the breakdown and is not
            // recomputed here, e.g. "1,0 + 0,5 − 0,3 = 1,2".
            Text(
                "Расчёт: ${formatPoints(score.victory)} + ${formatPoints(score.positive)} − ${formatPoints(score.negative)} = ${formatPoints(score.total)}",
                color = resultMuted,
                fontSize = 11.sp,
                maxLines = 1,
            )
        } else {
            Text("Ничья · 0 баллов", color = resultMuted, fontSize = 12.sp)
        }
        // Null or zero counts are dropped; with neither kind of foul, the string is empty and no
        // line is shown.
        val fouls = listOfNotNull(
            player.smallTechnicalFouls?.takeIf { it > 0 }?.let { "Малый тех. фол: $it" },
            player.bigTechnicalFouls?.takeIf { it > 0 }?.let { "Большой тех. фол: $it" },
        ).joinToString(" · ")
        if (fouls.isNotBlank()) {
            Text(fouls, color = Color(0xFFFFC0B6), fontSize = 11.sp)
        }
    }
}

/**
 * Card with the best-move line and the per-player final-speech notes, narrower than the other
 * sections at 760dp.
 */
@Composable
private fun AndroidJudgeResultProtocol(game: SportsMafiaGameSnapshot) {
    Column(
        Modifier.widthIn(max = 760.dp).fillMaxWidth().background(resultCard, RoundedCornerShape(20.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("ЛУЧШИЙ ХОД И ЗАПИСИ", color = Color.White.copy(alpha = 0.72f), fontWeight = FontWeight.Bold)
        // Shown only when the best-move id matches a player in the game; a null or empty seat list
        // prints the pass label instead of seats.
        game.bestMovePlayerId?.let { bestMovePlayerId ->
            game.players.firstOrNull { it.id == bestMovePlayerId }?.let { player ->
                val seats = (game.bestMoveSeatNumbers ?: emptyList())
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString(" / ") { "№$it" }
                Text("ЛХ · №${player.seatNumber} ${player.name}: ${seats ?: "пас"}", color = Color.White)
            }
        }
        // The order comes from the reducer; ids with no matching player are skipped, and a player
        // without a note shows an empty text after the separator.
        for (playerId in SportsMafiaCompletedGameReducer.protocolNotePlayerIds(game)) {
            val player = game.players.firstOrNull { it.id == playerId }
            if (player != null) {
                val note = game.finalSpeechNotesByPlayerId?.get(playerId) ?: ""
                Text("№${player.seatNumber} ${player.name} · $note", color = Color.White.copy(alpha = 0.82f))
            }
        }
    }
}

/**
 * Locale.US fixes the decimal point, which is then swapped for a comma: 1.26 becomes "1,3" and 2.0
 * becomes "2,0".
 */
internal fun formatPoints(value: Double): String =
    String.format(Locale.US, "%.1f", value).replace('.', ',')

/**
 * Matches on the enum constant's name string; any other name falls back to the civilian label.
 */
private fun roleTitle(player: SportsMafiaPlayerSnapshot): String =
    when (player.role.name) {
        "Mafia" -> "Мафия"
        "Don" -> "Дон"
        "Sheriff" -> "Шериф"
        else -> "Мирный"
    }
