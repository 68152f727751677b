/*
 * Passes a chosen seat to onSwapSeat, then leaves swap mode if state now holds a swapSeat.
 */
package app.velvilin.android.game

import androidx.compose.runtime.MutableState

internal class AndroidJudgeRosterSwapSeatHandler(
    private val onSwapSeat: (Int) -> Unit,
    private val state: AndroidJudgeSetupUiState,
    private val swapMode: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(seat: Int) {
        onSwapSeat(seat)
        // Checked after the call, so a swapSeat that is still null keeps swap mode on.
        if (state.swapSeat != null) swapMode.value = false
    }
}
