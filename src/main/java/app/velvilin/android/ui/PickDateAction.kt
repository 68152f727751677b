/*
 * Bundles a context, calendar and string state into a no-argument function that calls
 * createPersonalTableDialogPickDate with them each time it is invoked.
 */
package app.velvilin.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.Calendar

private class PickDateAction(
    private val context: Context,
    private val calendar: Calendar,
    private val scheduledAt: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pickDate()
    }

    private fun pickDate() {
        createPersonalTableDialogPickDate(context, calendar, scheduledAt)
    }
}
