/*
 * When its effect is disposed, calls whatever callback the State holds at that moment with false,
 * marking the calendar hidden.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class CalendarVisibilityDisposer(
    private val calendarVisibility: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        calendarVisibility.value(false)
    }
}
