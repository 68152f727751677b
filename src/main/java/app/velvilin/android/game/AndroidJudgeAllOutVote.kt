/*
 * Draws the judge's control card for the all-out vote, where the table decides whether to lift all
 * of the listed nominees at once. The card reads everything from a SportsMafiaGameSnapshot and
 * never changes it. Every tap becomes a SportsMafiaGameAction handed to onAction, so the shown
 * count and fouls change only when the caller passes in a new snapshot. The only local state is
 * whether the foul grid is expanded. AndroidJudgeAllOutVote lays out the title, the vote-count
 * picker, the pass/fail line and the buttons; AllOutFoulGrid lists foul controls for every seat;
 * seatSummary formats the nominee seats for the title.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.velviLinBlue
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaRules

/**
 * Keeps no copy of the game: the selected count, the pass verdict and the foul numbers are all
 * recomputed from game on each recomposition.
 */
@Composable
fun AndroidJudgeAllOutVote(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    // Nominees keep their nomination order; players not in the nomination list fall back to seat number.
    val nominees = game.allOutVoteNomineeIds.orEmpty().toSet()
        .let { set -> game.players.filter { it.id in set } }
        .sortedBy { game.nominees.indexOf(it.id).takeIf { index -> index >= 0 } ?: it.seatNumber }
    // A null count is shown as 0, so the zero chip is highlighted before the judge has picked
    // anything.
    val lifted = game.allOutVoteCount ?: 0
    // Held with remember, so the foul grid stays open across recompositions but starts closed
    // again whenever this card leaves and re-enters composition.
    var openFouls by remember { mutableStateOf(false) }
    val alivePlayers = game.players.filter { it.isAlive }
    val aliveCount = alivePlayers.size
    // The picker offers 0 up to the number of living players, so with 7 alive the chips run 0..7.
    val maximum = aliveCount
    // Integer division gives a strict majority: 7 alive gives 7 / 2 + 1 = 4, and 8 alive gives 8 /
    // 2 + 1 = 5. This value only feeds the hint text.
    val majority = aliveCount / 2 + 1
    // The pass verdict comes from SportsMafiaRules rather than from majority above, so the hint's
    // wording and its "X of Y" numbers are computed separately.
    val accepted = SportsMafiaRules.isAllOutVoteAccepted(lifted, aliveCount)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0xF2161C2E))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(26.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ОБЩЕЕ ГОЛОСОВАНИЕ", fontSize = 12.sp, fontWeight = FontWeight.Black, color = velviLinBlue)
        // Seats appear in nomination order, so nominated ids for seats 5 then 2 give "№5 и №2"
        // even though seat 2 is lower.
        Text(
            "Поднять игроков ${seatSummary(nominees.map { it.seatNumber })}?",
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            color = Color.White,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        Text(
            nominees.joinToString(" · ") { it.name },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White.copy(alpha = 0.58f),
            textAlign = TextAlign.Center,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black.copy(alpha = 0.18f))
                .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(18.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Голосов за поднятие", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(alpha = 0.66f))
                // The badge turns blue as soon as at least one vote is recorded and stays grey at
                // zero.
                Text(
                    lifted.toString(),
                    modifier = Modifier
                        .width(58.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (lifted == 0) Color.White.copy(alpha = 0.12f) else velviLinBlue.copy(alpha = 0.30f))
                        .padding(vertical = 6.dp),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                )
            }

            (0..maximum).toList().chunked(6).forEach { row ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), Alignment.Top) {
                    // Chips come from (0..maximum) split into rows of six, so with 9 alive the ten
                    // values form one row of 6 and one row of 4.
                    row.forEach { value ->
                        val selected = lifted == value
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    when {
                                        // Only the chosen chip is highlighted, and a chosen zero
                                        // gets a brighter grey instead of blue, so "nobody voted"
                                        // reads as a neutral choice.
                                        !selected -> Color.White.copy(alpha = 0.08f)
                                        value == 0 -> Color.White.copy(alpha = 0.22f)
                                        else -> velviLinBlue
                                    },
                                )
                                .border(1.dp, if (selected) Color.White.copy(alpha = 0.55f) else Color.Transparent, RoundedCornerShape(10.dp))
                                .clickable {
                                    // Tapping the chip that is already selected sends the same
                                    // count again, because nothing here filters repeats.
                                    onAction(action(SportsMafiaGameActionKind.SetAllOutVoteCount, value = value))
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                value.toString(),
                                color = if (selected) Color.White else Color.White.copy(alpha = 0.72f),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                    // Pads a short last row with empty weighted boxes so its chips keep the same
                    // width as those in full rows; the row of 4 in the 9-alive example gets two
                    // spacers.
                    repeat(6 - row.size) { Box(Modifier.weight(1f)) }
                }
            }
            Text("0 — никто не голосует за поднятие", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color.White.copy(alpha = 0.44f))
            // Both branches quote the same majority of maximum, such as "нужно 4 из 7"; only the
            // wording and colour depend on accepted.
            Text(
                if (accepted) "Поднятие пройдёт · нужно $majority из $maximum" else "Поднятие не пройдёт · нужно $majority из $maximum",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = if (accepted) velviLinBlue else Color.White.copy(alpha = 0.62f),
            )
        }

        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
            Text(
                "Нарушение",
                modifier = Modifier
                    .width(120.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .clickable { openFouls = !openFouls }
                    .semantics(mergeDescendants = false) {
                        // The description names what the next tap will do, so it flips along with
                        // openFouls.
                        contentDescription = if (openFouls) "Скрыть фолы игроков" else "Открыть фолы игроков"
                    }
                    .testTag("judge.allout.fouls.toggle")
                    .padding(vertical = 16.dp),
                color = Color.White.copy(alpha = 0.88f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                "Подтвердить",
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(velviLinBlue)
                    .clickable {
                        // Confirmation is always clickable and carries no count; the count is only
                        // ever sent by the chip taps through SetAllOutVoteCount.
                        onAction(action(SportsMafiaGameActionKind.ConfirmVoting))
                    }
                    .padding(vertical = 16.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        // The grid sits below the buttons inside the same card, so opening it makes the card
        // taller instead of covering other content.
        if (openFouls) {
            AllOutFoulGrid(game, onAction)
        }
    }
}

/**
 * Lists every player, dead ones included, in seat order two per row. Each player has a foul tally
 * and −1/+1 buttons that send AdjustFoul for that player's id.
 */
@Composable
private fun AllOutFoulGrid(
    game: SportsMafiaGameSnapshot,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Фол любому за столом", color = Color.White.copy(alpha = 0.52f), fontSize = 11.sp)
        // Sorting by seat makes the pairs read 1–2, 3–4 and so on, whatever the order of
        // game.players.
        game.players.sortedBy { it.seatNumber }.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                pair.forEach { player ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White.copy(alpha = 0.07f))
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("№${player.seatNumber}", color = Color.White, fontWeight = FontWeight.Black)
                            Text("${player.fouls ?: 0} фол.", color = Color.White.copy(alpha = 0.68f), fontSize = 10.sp)
                        }
                        // Removing a foul is enabled for anyone with at least one foul, dead or
                        // alive, so a foul can still be taken back after the player is out. A null
                        // tally counts as zero and disables the button.
                        TextButton(
                            onClick = { onAction(action(SportsMafiaGameActionKind.AdjustFoul, player.id, value = -1)) },
                            enabled = (player.fouls ?: 0) > 0,
                            modifier = Modifier.height(48.dp).semantics(mergeDescendants = false) {
                                contentDescription = "Отменить последний фол игрока ${player.seatNumber}"
                                stateDescription = "${player.fouls ?: 0} фолов"
                            }.testTag("judge.allout.foul.undo.${player.seatNumber}"),
                        ) { Text("−1") }
                        // Adding a foul is enabled only for living players, whatever their current
                        // tally; no upper limit is checked here.
                        TextButton(
                            onClick = { onAction(action(SportsMafiaGameActionKind.AdjustFoul, player.id, value = 1)) },
                            enabled = player.isAlive,
                            modifier = Modifier.height(48.dp).semantics(mergeDescendants = false) {
                                contentDescription = "Добавить фол игроку ${player.seatNumber}"
                                stateDescription = "${player.fouls ?: 0} фолов"
                            }.testTag("judge.allout.foul.add.${player.seatNumber}"),
                        ) { Text("+1") }
                    }
                }
                // An odd player count leaves one cell in the last row, and the spacer keeps that
                // cell at half width instead of stretching it across the row.
                if (pair.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Joins seat numbers into a Russian list: [3] gives "№3" and [2, 5, 7] gives "№2, №5 и №7". An
 * empty list falls back to a fixed phrase so the title still reads as a full question.
 */
private fun seatSummary(seatNumbers: List<Int>): String = when {
    seatNumbers.isEmpty() -> "из переголосования"
    seatNumbers.size == 1 -> "№${seatNumbers.first()}"
    else -> seatNumbers.dropLast(1).joinToString(", ") { "№$it" } + " и №${seatNumbers.last()}"
}
