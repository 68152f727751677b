/*
 * Handles a seat tap by passing the seat to onSwapSeat. Once the shared setup state then holds a
 * swap seat, it turns swap mode off.
 */
package app.velvilin.android.game

import androidx.compose.runtime.MutableState

internal class AndroidJudgeSwapSeatHandler(
    private val onSwapSeat: (Int) -> Unit,
    private val state: AndroidJudgeSetupUiState,
    private val swapMode: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(seat: Int) {
        onSwapSeat(seat)
        if (state.swapSeat != null) {
            swapMode.value = false
        }
    }
}
