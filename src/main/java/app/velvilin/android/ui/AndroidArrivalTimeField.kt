/*
 * Renders an optional arrival-time control for event registration: a checkbox turns the time on or
 * off, and while a time is set, a button opens a 24-hour picker seeded from it, with each change
 * sent to onChange as an "HH:mm" string or null.
 */
package app.velvilin.android.ui

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import app.velvilin.android.network.AndroidArrivalTime
import app.velvilin.android.network.AndroidUpcomingEvent

@Composable
fun AndroidArrivalTimeField(
    event: AndroidUpcomingEvent,
    value: String?,
    enabled: Boolean,
    onChange: (String?) -> Unit
) {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checked state comes only from value, so the box changes only after the caller passes
        // the new value back; checking supplies AndroidArrivalTime.defaultTime(event), and
        // unchecking supplies null.
        Checkbox(
            checked = value != null,
            onCheckedChange = { checked ->
                onChange(if (checked) AndroidArrivalTime.defaultTime(event) else null)
            },
            modifier = Modifier.testTag("games.registration.arrival.toggle"),
            enabled = enabled
        )
        Text("Приду позже начала")
    }
    if (value != null) {
        // The picker starts from the parsed current value, so "19:30" opens at hour 19, minute 30.
        TextButton(
            onClick = {
                // The value is kept as "HH:mm".
                val parts = value.split(":").map { it.toInt() }
                TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        val time = "%02d:%02d".format(hour, minute)
                        // Zero-padding keeps the "HH:mm" form, so hour 9 and minute 5 become
                        // "09:05".
                        onChange(time)
                    },
                    parts[0],
                    parts[1],
                    true
                ).show()
            },
            modifier = Modifier.testTag("games.registration.arrival.time"),
            enabled = enabled
        ) {
            Text("Примерно к $value")
        }
    }
    // This hint is shown whether or not a time is set.
    Text(
        "Необязательно. Время местное, как у клуба. После полуночи — тот же вечер.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
