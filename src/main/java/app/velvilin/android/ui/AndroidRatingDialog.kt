/*
 * Shows a full-width modal card asking whether the user likes the app, with a gradient button
 * wired to onLike and a text button wired to onLater. The composable keeps no state, so the caller
 * decides when it is shown and what each choice does. Test tags on the card, title and both
 * actions let UI tests find them.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun AndroidRatingDialog(
    onLike: () -> Unit,
    onLater: () -> Unit,
) {
    // Dismissing by back press or an outside tap calls onLater, so the caller cannot tell a
    // dismissal from "not now". Turning off the platform default width lets the card fill the
    // screen minus its 20dp side margin.
    Dialog(onDismissRequest = onLater, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters. The outer padding sits outside the shadow as a margin. The
        // shadow comes before the clip so it is drawn outside the rounded shape. The clip comes
        // before the background so the gradient keeps the 28dp corners. The inner 22dp padding
        // comes after the border, so content is inset from the stroke.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .shadow(
                    28.dp,
                    RoundedCornerShape(28.dp),
                    ambientColor = velviLinGold.copy(alpha = 0.28f),
                    spotColor = velviLinViolet,
                )
                .clip(RoundedCornerShape(28.dp))
                .background(Brush.verticalGradient(listOf(velviLinSurfaceRaised, velviLinBackground)))
                .border(1.dp, velviLinCardStroke, RoundedCornerShape(28.dp))
                .padding(22.dp)
                .testTag("rating.dialog"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 74dp translucent gold circle centres the 32dp star, leaving 21dp of ring on each
            // side.
            Box(
                modifier = Modifier
                    .size(74.dp)
                    .clip(CircleShape)
                    .background(velviLinGold.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the star as decorative, so accessibility
                // services skip it.
                Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(32.dp), tint = velviLinGold)
            }
            Text("ВАШЕ МНЕНИЕ", style = MaterialTheme.typography.labelLarge, color = velviLinGold)
            Text(
                "Нравится VelviLin?",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("rating.title"),
            )
            Text(
                "Оценка поможет другим игрокам найти приложение, а нам — делать его лучше.",
                style = MaterialTheme.typography.bodyMedium,
                color = velviLinMuted,
                textAlign = TextAlign.Center,
            )
            // The clip is applied before clickable, so the press ripple stays inside the 18dp
            // rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.horizontalGradient(listOf(velviLinBlue, velviLinViolet)))
                    .clickable(onClick = onLike)
                    .testTag("rating.like"),
                contentAlignment = Alignment.Center,
            ) {
                Text("Да, нравится", style = MaterialTheme.typography.titleMedium, color = Color.White)
            }
            // Padding is applied after clickable, so the touch area and ripple include the 16dp by
            // 10dp padding around the text.
            Text(
                "Не сейчас",
                style = MaterialTheme.typography.titleMedium,
                color = velviLinMuted,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onLater)
                    .testTag("rating.later")
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}
