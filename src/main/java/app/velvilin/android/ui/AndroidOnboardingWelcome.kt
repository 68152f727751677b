/*
 * Draws the onboarding welcome screen: two soft radial glows behind a centred column holding a
 * brand mark, a shimmering gradient wordmark, a tagline, a full-width primary button and a row of
 * two quieter text actions. The caller supplies onFind and onSkip, which the primary button and
 * the first quiet action invoke; the help action opens a web page itself through the current
 * Context. OnboardingWordmark runs its own infinite animation, so the shimmer continues for as
 * long as the screen stays composed. Test tags on the root and on each control let UI tests locate
 * them.
 */
package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Онбординг: фиолетовая "M" с медленным бликом-перелисыванием,
 * градиентный «VelviLin» и 2 CTA.
 */
@Composable
fun AndroidOnboardingWelcome(
    onFind: () -> Unit,
    onSkip: () -> Unit,
) {
    // Box children are drawn in declaration order, so the two glows declared first sit beneath the
    // column of content.
    Box(
        modifier = Modifier.fillMaxSize().testTag("onboarding"),
    ) {
        // The offset pushes this 280dp glow past the top-end corner so part of it falls off
        // screen; its radial gradient fades from translucent blue to transparent at the circle's
        // edge.
        Box(
            Modifier.align(Alignment.TopEnd).offset(48.dp, (-36).dp).size(280.dp)
                .background(Brush.radialGradient(listOf(velviLinBlue.copy(alpha = 0.32f), Color.Transparent)), CircleShape),
        )
        Box(
            Modifier.align(Alignment.BottomStart).offset((-40).dp, 48.dp).size(240.dp)
                .background(Brush.radialGradient(listOf(velviLinViolet.copy(alpha = 0.28f), Color.Transparent)), CircleShape),
        )

        // Insets padding applies only to the column, so the glows still extend under the status
        // and navigation bars while text and buttons stay clear of them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one after the tagline both have weight 1, so they split the
            // leftover height equally and keep the brand block centred in the space above the
            // buttons.
            Spacer(Modifier.weight(1f))

            // Фирменная "M".
            AndroidOnboardingMark()

            Spacer(Modifier.height(10.dp))
            OnboardingWordmark()

            Spacer(Modifier.height(10.dp))
            Text(
                text = "Игры, клубы и твоя статистика — в одном месте.",
                color = Color.White.copy(alpha = 0.62f),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )

            Spacer(Modifier.weight(1f))

            OnboardingPrimary(title = "Найти мой профиль", tag = "onboarding_find", onClick = onFind)
            Spacer(Modifier.height(16.dp))

            // Вторичные тихие ссылки.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.White.copy(alpha = 0.06f))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(22.dp))
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QuietAction("У меня нет профиля", "onboarding_skip", Color.White.copy(alpha = 0.78f), onClick = onSkip)
                // Context is read here during composition because the click lambda runs outside
                // composition and cannot read a composition local itself; the lambda captures this
                // value instead.
                val context = LocalContext.current
                // Unlike the other two actions, this one does not call back to the caller and is
                // handled inside the screen by firing an ACTION_VIEW intent.
                QuietAction(
                    "Инструкция", "onboarding_help",
                    velviLinCyan,
                    onClick = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://app.placeholder.example/help/start/first-launch/")),
                        )
                    },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun OnboardingWordmark() {
    // Диагональный блик-проход с периодом 3.8с.
    val transition = rememberInfiniteTransition(label = "title")
    // shift rises linearly from 0 to 1 over 3.8 s and then restarts at 0, so each pass sweeps left
    // to right again instead of reversing.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 3_800, easing = LinearEasing)),
        label = "shift",
    )
    val density = LocalDensity.current
    // The span is converted to pixels because gradient offsets are in pixels; at density 2.0,
    // 320dp gives spanPx = 640.
    val spanPx = with(density) { 320.dp.toPx() }
    // The gradient always spans spanPx in width and slides right as shift grows: at shift 0 it
    // covers x from -spanPx to 0, at 0.5 from 0 to spanPx, and at 1 from spanPx to 2*spanPx. With
    // the default clamp tile mode, pixels outside that band take the white end colours, so the
    // text reads white except where the blue-violet band passes.
    val brush = Brush.linearGradient(
        colors = listOf(
            Color.White,
            velviLinBlue,
            velviLinViolet,
            velviLinBlue,
            Color.White,
        ),
        start = Offset(-spanPx + shift * 2f * spanPx, 0f),
        end   = Offset(shift * 2f * spanPx, 0f),
    )
    Text(
        text = "VelviLin",
        style = TextStyle(
            brush = brush,
            fontSize = 42.sp,
            fontWeight = MaterialTheme.typography.headlineLarge.fontWeight,
            fontFamily = MaterialTheme.typography.headlineLarge.fontFamily,
            lineHeight = 46.sp,
        ),
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun QuietAction(title: String, tag: String, color: Color, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple is rounded, and padding comes after it so
    // the padded area also responds to taps.
    Text(
        text = title,
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/** Основной CTA (градиент + glow), тянется на всю ширину. */
@Composable
private fun OnboardingPrimary(title: String, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Shadow is applied before clip so the violet glow is drawn outside the rounded shape instead
    // of being cut off; clip then bounds the gradient, border and ripple to the 18dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .shadow(
                elevation = 22.dp,
                shape = shape,
                ambientColor = velviLinViolet.copy(alpha = 0.5f),
                spotColor = velviLinViolet,
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(velviLinBlue, velviLinViolet)))
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
            .clickable(onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
