/*
 * Draws one row of the roster list. It maps the list index to a seat number, finds that seat's
 * player in the draft, and passes the player to AndroidJudgeRosterSeatRow along with the setup
 * state and callbacks. The seat-tap callback is an AndroidJudgeSwapSeatHandler kept in the
 * composer's remembered slot. It is rebuilt only when onSwapSeat, state or swapMode changes. The
 * body is skipped when neither the item scope nor the index changed, unless the composer forces it
 * to run.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.shared.SportsMafiaGameSnapshot

class AndroidJudgeRosterSeatItem(
    private val items: List<Int>,
    private val draft: SportsMafiaGameSnapshot,
    private val state: AndroidJudgeSetupUiState,
    private val onNameChanged: (Int, String) -> Unit,
    private val onFocusSeat: (Int?) -> Unit,
    private val onChooseSuggestion: (Int, AndroidJudgePlayerSuggestion) -> Unit,
    private val onRetrySearch: (Int) -> Unit,
    private val onSwapSeat: (Int) -> Unit,
    private val swapMode: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Starts from the change flags given by the caller. For any argument whose state the
        // caller left unknown, the composer is asked and the answer is merged in.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs the body only when the merged flags report a change or the composer forces
        // execution. Otherwise the previous output is reused.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            // Tracing runs only while a trace is being recorded and is closed by the matching
            // traceEventEnd below.
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // items holds seat numbers, not positions in draft.players, and index must lie within
            // it.
            val seat = items.get(index)
            // This group must be closed by endReplaceGroup below on every path through the body.
            composer.startReplaceGroup(-1983021442)
            sourceInformation(
                composer,
                "CN(seat)*214@13364L173,209@12962L638:AndroidJudgeRosterScreen.kt#lmfwq2",
            )
            // first throws if no player holds this seat, so the draft must contain every seat
            // listed in items.
            val player = draft.players.first { it.seatNumber == seat }
            // Reading the value here ties this item to swapMode, so toggling swap mode recomposes
            // the row.
            val swapModeEnabled = swapMode.value
            sourceInformationMarkerStart(
                composer,
                -1449429356,
                "CC(remember):AndroidJudgeRosterScreen.kt#9igjgp",
            )
            // Reuse the remembered seat callback unless one of its inputs changed
            val invalid =
                composer.changed(onSwapSeat) or
                    // state is compared by reference, so a new state object rebuilds the handler
                    // even if its contents are equal.
                    composer.changedInstance(state) or
                    composer.changed(swapMode)
            var remembered = composer.rememberedValue()
            // Empty means nothing has been stored yet, as on the first composition of this item.
            if (invalid || remembered === Composer.Companion.Empty) {
                remembered = AndroidJudgeSwapSeatHandler(
                    onSwapSeat = onSwapSeat,
                    state = state,
                    swapMode = swapMode,
                )
                composer.updateRememberedValue(remembered)
            }
            // The cast holds because only an AndroidJudgeSwapSeatHandler is ever stored in this
            // slot.
            val onSeatSelected = remembered as (Int) -> Unit
            sourceInformationMarkerEnd(composer)
            AndroidJudgeRosterSeatRow(
                seat = player,
                state = state,
                swapMode = swapModeEnabled,
                onNameChanged = onNameChanged,
                onFocusSeat = onFocusSeat,
                onChooseSuggestion = onChooseSuggestion,
                onRetrySearch = onRetrySearch,
                onSeatSelected = onSeatSelected,
                modifier = Modifier.fillMaxWidth(),
                composer = composer,
                changed = 100663296,
                mask = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Leaves the row's earlier output in place without running any of the body.
            composer.skipToGroupEnd()
        }
    }
}
