/*
 * Renders a profile card of game statistics from an optional AndroidStatsRow: three equal-width
 * metric columns, then a rating line. A null row shows zeros and a placeholder message instead of
 * the rating.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.velvilin.android.network.AndroidStatsRow
import kotlin.math.roundToInt

@Composable
fun AndroidProfileGameCard(row: AndroidStatsRow? = null) {
    VelviLinCard {
        Text("Моя игра", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each metric gets weight 1f, so the three columns split the row width into equal
            // thirds.
            GameMetric("${row?.gamesPlayed ?: 0}", "игр", Modifier.weight(1f))
            GameMetric("${row?.wins ?: 0}", "побед", Modifier.weight(1f))
            // Win rate is rounded to a whole percent, so 66.5 shows as 67%.
            GameMetric("${(row?.winRatePercent ?: 0.0).roundToInt()}%", "доля", Modifier.weight(1f))
        }
        Text(
            if (row == null) "Рейтинг появится после сохранённых игр VelviLin." else "Рейтинг VelviLin · ${row.ratingPoints}",
            color = velviLinText,
        )
    }
}

@Composable
private fun GameMetric(value: String, title: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.headlineMedium, color = velviLinText)
        Text(title, color = velviLinMuted)
    }
}
