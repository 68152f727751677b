/*
 * Renders judge controls for changing the selected player's ordinary, small technical and big
 * technical foul counts, each as a minus/plus counter. AndroidJudgeDisciplineControls compares the
 * available width with font-scaled thresholds and picks one of three layouts: three WideCounters
 * in a row, three stacked InlineCounters, or an InlineCounter above two NarrowTechnicalCounters.
 * Every layout builds its buttons from CounterGlyph over the disciplineSurface band, and every tap
 * goes through dispatch with an action kind and a step of -1 or +1. Nothing here holds state:
 * counts are read from the snapshot and change only when the caller handles the action and
 * recomposes with a new snapshot.
 */
package app.velvilin.android.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.velvilin.android.ui.AndroidUiTags
import app.velvilin.shared.SportsMafiaGameAction
import app.velvilin.shared.SportsMafiaGameActionKind
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import kotlin.math.max
import kotlin.math.min

/**
 * With no selected player, every counter shows 0 and all buttons are disabled. Each branch below
 * keeps the same test tags and action kinds, so tests and callers see the same controls whichever
 * layout is chosen.
 */
@Composable
fun AndroidJudgeDisciplineControls(
    selected: SportsMafiaPlayerSnapshot?,
    onAction: (SportsMafiaGameAction) -> Unit,
) {
    // Null selection falls back to 0 so the counters still render with a number.
    val fouls = selected?.fouls ?: 0
    val smallTechnical = selected?.smallTechnicalFouls ?: 0
    val bigTechnical = selected?.bigTechnicalFouls ?: 0
    // When a player is selected, the seat number is added to the first title so the judge can see
    // whose fouls are being changed.
    val selectedTitle = selected?.let { "ФОЛЫ · №${it.seatNumber}" } ?: "ФОЛЫ"
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Layout is chosen by available width, scaled with the user's font size.
        val fontScale = LocalDensity.current.fontScale
        // At fontScale 1 this is max(196, 148) = 196dp, so the floor decides; at fontScale 1.5 it
        // is max(196, 220) = 220dp, so larger text moves the switch to the compact stack to wider
        // screens.
        val compactMinWidth = max(196f, 144f * fontScale + 4f).dp
        // Minimum width per counter in the three-across row: 120dp at fontScale 1 and 132dp at
        // fontScale 1.5.
        val inlineMinWidth = 96.dp + 24.dp * fontScale
        // At fontScale 1 the row needs at least 360dp. At 300dp the middle layout is used, and
        // below 196dp the fully stacked one.
        val threeControlsFit = maxWidth >= inlineMinWidth * 3
        // Only checked when the row does not fit. It chooses between three stacked InlineCounters
        // and the InlineCounter-plus-two-narrow-counters arrangement.
        val compactControls = maxWidth < compactMinWidth
        if (threeControlsFit) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each WideCounter gets weight(1f), so the three columns split the width evenly no
                // matter how long their titles are.
                WideCounter(
                    title = selectedTitle,
                    value = fouls,
                    enabled = selected != null,
                    accessibilityTitle = "количество фолов",
                    modifier = Modifier.weight(1f).testTag("judge.discipline.ordinary"),
                    onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustFoul, selected, -1) },
                    onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustFoul, selected, 1) },
                )
                WideCounter(
                    title = "Малый ТФ",
                    value = smallTechnical,
                    enabled = selected != null,
                    accessibilityTitle = "количество малых технических фолов",
                    modifier = Modifier.weight(1f).testTag("judge.discipline.small"),
                    onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, selected, -1) },
                    onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, selected, 1) },
                )
                WideCounter(
                    title = "Большой ТФ",
                    value = bigTechnical,
                    enabled = selected != null,
                    accessibilityTitle = "количество больших технических фолов",
                    modifier = Modifier.weight(1f).testTag("judge.discipline.big"),
                    plusTag = selected?.let { AndroidUiTags.bigTechnicalFoul(it.seatNumber) } ?: "",
                    onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustBigTechnicalFoul, selected, -1) },
                    onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustBigTechnicalFoul, selected, 1) },
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                InlineCounter(
                    title = selectedTitle,
                    value = fouls,
                    enabled = selected != null,
                    accessibilityTitle = "количество фолов",
                    modifier = Modifier.testTag("judge.discipline.ordinary"),
                    onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustFoul, selected, -1) },
                    onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustFoul, selected, 1) },
                )
                // Below compactMinWidth, two technical counters side by side would be too cramped,
                // so each one gets its own full-width row.
                if (compactControls) {
                    InlineCounter(
                        title = "Малый ТФ",
                        value = smallTechnical,
                        enabled = selected != null,
                        accessibilityTitle = "количество малых технических фолов",
                        modifier = Modifier.testTag("judge.discipline.small"),
                        onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, selected, -1) },
                        onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, selected, 1) },
                    )
                    InlineCounter(
                        title = "Большой ТФ",
                        value = bigTechnical,
                        enabled = selected != null,
                        accessibilityTitle = "количество больших технических фолов",
                        modifier = Modifier.testTag("judge.discipline.big"),
                        plusTag = selected?.let { AndroidUiTags.bigTechnicalFoul(it.seatNumber) } ?: "",
                        onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustBigTechnicalFoul, selected, -1) },
                        onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustBigTechnicalFoul, selected, 1) },
                    )
                } else {
                    // Between the two thresholds, the technical counters share one row at half
                    // width each, while ordinary fouls keep the inline form above them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        NarrowTechnicalCounter(
                            title = "Малый ТФ",
                            value = smallTechnical,
                            enabled = selected != null,
                            accessibilityTitle = "количество малых технических фолов",
                            modifier = Modifier.weight(1f).testTag("judge.discipline.small"),
                            onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, selected, -1) },
                            onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustSmallTechnicalFoul, selected, 1) },
                        )
                        NarrowTechnicalCounter(
                            title = "Большой ТФ",
                            value = bigTechnical,
                            enabled = selected != null,
                            accessibilityTitle = "количество больших технических фолов",
                            modifier = Modifier.weight(1f).testTag("judge.discipline.big"),
                            plusTag = selected?.let { AndroidUiTags.bigTechnicalFoul(it.seatNumber) } ?: "",
                            onMinus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustBigTechnicalFoul, selected, -1) },
                            onPlus = { dispatch(onAction, SportsMafiaGameActionKind.AdjustBigTechnicalFoul, selected, 1) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Puts the title and a CounterPill on one centred row. weight(1f, fill = false) lets the title
 * shrink and wrap to two lines without stretching, so the pill keeps its natural width.
 */
@Composable
private fun InlineCounter(
    title: String,
    value: Int,
    enabled: Boolean,
    accessibilityTitle: String,
    modifier: Modifier,
    plusTag: String = "",
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f, fill = false),
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
            maxLines = 2,
        )
        CounterPill(
            value = value,
            enabled = enabled,
            accessibilityTitle = accessibilityTitle,
            plusTag = plusTag,
            onMinus = onMinus,
            onPlus = onPlus,
        )
    }
}

/**
 * Stacks a centred title above a CounterPill. The caller's weight sets the column width.
 */
@Composable
private fun WideCounter(
    title: String,
    value: Int,
    enabled: Boolean,
    accessibilityTitle: String,
    modifier: Modifier = Modifier,
    plusTag: String = "",
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color.White.copy(alpha = 0.52f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp,
            maxLines = 2,
        )
        // Arguments are passed by position. accessibilityTitle and plusTag are both String, so
        // reordering CounterPill's parameters would still compile but would swap them.
        CounterPill(value, enabled, accessibilityTitle, plusTag, onMinus, onPlus)
    }
}

/**
 * Used when only half the width is available. The count moves into the header row next to the
 * title, and the two buttons each take half of a full-width band instead of squeezing a number
 * between them.
 */
@Composable
private fun NarrowTechnicalCounter(
    title: String,
    value: Int,
    enabled: Boolean,
    accessibilityTitle: String,
    modifier: Modifier = Modifier,
    plusTag: String = "",
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                maxLines = 2,
            )
            Text(
                text = value.toString(),
                modifier = Modifier.semantics { stateDescription = value.toString() },
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().disciplineSurface(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            CounterGlyph(
                glyph = "−",
                value = value,
                enabled = enabled && value > 0,
                label = "Уменьшить $accessibilityTitle",
                modifier = Modifier.weight(1f),
                onClick = onMinus,
            )
            CounterGlyph(
                glyph = "+",
                value = value,
                enabled = enabled,
                label = "Увеличить $accessibilityTitle",
                modifier = Modifier.weight(1f).then(if (plusTag.isBlank()) Modifier else Modifier.testTag(plusTag)),
                onClick = onPlus,
            )
        }
    }
}

/**
 * A compact minus, value and plus group drawn over one disciplineSurface band. InlineCounter and
 * WideCounter both use it, so they share the same button rules as NarrowTechnicalCounter.
 */
@Composable
private fun CounterPill(
    value: Int,
    enabled: Boolean,
    accessibilityTitle: String,
    plusTag: String = "",
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    Row(
        modifier = Modifier.disciplineSurface(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CounterGlyph(
            glyph = "−",
            value = value,
            enabled = enabled && value > 0,
            label = "Уменьшить $accessibilityTitle",
            onClick = onMinus,
        )
        // Horizontal padding of 3dp keeps the number off the 48dp touch targets on either side.
        Text(
            text = value.toString(),
            modifier = Modifier.semantics { stateDescription = value.toString() }.padding(horizontal = 3.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
        CounterGlyph(
            glyph = "+",
            value = value,
            enabled = enabled,
            label = "Увеличить $accessibilityTitle",
            modifier = if (plusTag.isBlank()) Modifier else Modifier.testTag(plusTag),
            onClick = onPlus,
        )
    }
}

/**
 * A single tappable glyph with a touch target of at least 48 by 48dp. The label serves as both the
 * click label and the content description, and the count is exposed as its state so an
 * announcement includes the current value.
 */
@Composable
private fun CounterGlyph(
    glyph: String,
    value: Int,
    enabled: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .widthIn(min = 48.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                enabled = enabled,
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // The label combines the verb with the caller's accessibilityTitle, so each button
                // says which count it changes.
                contentDescription = label
                stateDescription = value.toString()
            },
        contentAlignment = Alignment.Center,
    ) {
        // A disabled glyph is dimmed from 0.9 to 0.36 alpha. This is the only visual sign that a
        // tap will do nothing.
        Text(
            text = glyph,
            color = Color.White.copy(alpha = if (enabled) 0.9f else 0.36f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Draws a translucent rounded band behind the content, capped at 32dp tall and centred vertically.
 * With 48dp glyph boxes, the band is 32dp tall and starts 8dp from the top; content shorter than
 * 32dp is filled completely.
 */
private fun Modifier.disciplineSurface(): Modifier = drawBehind {
    val height = min(size.height, 32.dp.toPx())
    drawRoundRect(
        color = Color.White.copy(alpha = 0.10f),
        topLeft = Offset(0f, (size.height - height) / 2f),
        size = Size(size.width, height),
        cornerRadius = CornerRadius(10.dp.toPx()),
    )
}

/**
 * Turns a button tap into a game action for the selected player's id with a step of -1 or +1.
 */
private fun dispatch(
    onAction: (SportsMafiaGameAction) -> Unit,
    kind: SportsMafiaGameActionKind,
    player: SportsMafiaPlayerSnapshot?,
    amount: Int,
) {
    // A null player sends nothing. This backs up the disabled buttons, since the lambdas capture
    // the possibly null selection.
    player?.let { onAction(action(kind, it.id, amount)) }
}
