/*
 * Shows a fixed-size white group icon button for one seat that calls onClick. The seat number goes
 * into both its test tag and its Russian accessibility description.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun AndroidJudgeVotersButton(seatNumber: Int, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .width(28.dp)
            .height(38.dp)
            .testTag("judge.voters.open.$seatNumber"),
    ) {
        Icon(
            Icons.Default.Groups,
            contentDescription = "Кто голосовал за игрока номер $seatNumber",
            tint = Color.White,
        )
    }
}
