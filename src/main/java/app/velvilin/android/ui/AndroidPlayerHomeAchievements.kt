/*
 * Renders the home-screen achievements card and a details dialog for whichever achievement the
 * player taps. The public composable chooses one of three layouts from its two nullable inputs: a
 * next goal, possibly followed by a different earned achievement; a single primary achievement; or
 * an empty-state message. Each private row composable gets an onDetails callback that writes the
 * tapped achievement into the shared selectedAchievement state. While that state is non-null, an
 * AlertDialog shows it until the player dismisses or confirms. All progress text and bars come
 * from the achievement's current, target and fraction values.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.client.playerProgress.PlayerHomeAchievement
import kotlin.math.roundToInt

/**
 * Both achievement inputs may be null independently, and nextAchievement takes priority in the
 * layout. Passing null for onOpen hides the card's open-all button entirely, rather than showing a
 * disabled one.
 */
@Composable
fun AndroidPlayerHomeAchievements(
    achievement: PlayerHomeAchievement?,
    nextAchievement: PlayerHomeAchievement?,
    onOpen: (() -> Unit)?,
) {
    // Holds the achievement whose dialog is open; null means no dialog. It is kept with remember,
    // so it persists across recompositions but is not saved across activity recreation.
    var selectedAchievement by remember { mutableStateOf<PlayerHomeAchievement?>(null) }
    VelviLinCard(
        modifier = Modifier.testTag("home.achievements"),
        tone = VelviLinCardTone.Ios,
        spacing = 8.dp,
        contentPadding = 12.dp,
        cornerRadius = 24.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header changes with the layout: a progress heading when there is no next goal,
            // and a nearest-reward heading when one exists.
            Text(
                text = if (nextAchievement == null) "Твой прогресс" else "Ближайшая награда",
                style = VelviLinReferenceType.headline,
                modifier = Modifier.weight(1f),
            )
            // The compact button is composed only when a callback was supplied, so its test tag
            // exists only in that case.
            if (onOpen != null) {
                VelviLinCompactSecondaryButton(
                    label = "Все",
                    onClick = onOpen,
                    modifier = Modifier.testTag("home.achievements.open"),
                )
            }
        }

        val currentAchievement = nextAchievement
        if (currentAchievement != null) {
            // The lambda captures the local currentAchievement, so tapping this row always opens
            // the dialog for the next goal shown here.
            NextAchievement(
                achievement = currentAchievement,
                onDetails = { selectedAchievement = currentAchievement },
            )
            // The earned row is added below the next goal only if the achievement is unlocked and
            // has a different id. For example, if both inputs have the same id, only the next-goal
            // row appears, so the same item is never listed twice.
            if (achievement != null && achievement.isUnlocked && achievement.id != currentAchievement.id) {
                HorizontalDivider(color = velviLinCardStroke)
                EarnedAchievement(
                    achievement = achievement,
                    onDetails = { selectedAchievement = achievement },
                )
            }
        } else if (achievement != null) {
            // With no next goal, the achievement is shown alone whether it is locked or unlocked,
            // and PrimaryAchievement adapts its badge and progress to that state.
            PrimaryAchievement(
                achievement = achievement,
                onDetails = { selectedAchievement = achievement },
            )
        } else {
            Text(
                text = "Пока нет достижений для показа.",
                style = VelviLinReferenceType.subheadline,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // The dialog is composed only while a selection exists. Both dismissing it and pressing OK
    // reset the state to null, which removes the dialog on the next recomposition.
    selectedAchievement?.let { detail ->
        AlertDialog(
            onDismissRequest = { selectedAchievement = null },
            confirmButton = {
                TextButton(onClick = { selectedAchievement = null }) {
                    Text("OK")
                }
            },
            title = {
                Text(if (detail.isUnlocked) "Получено достижение" else "Следующая цель")
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    // The dialog body scrolls vertically so a long description cannot push the OK
                    // button off screen.
                    Text(detail.title, style = VelviLinReferenceType.headline)
                    // A blank or whitespace-only description produces no Text at all instead of an
                    // empty line.
                    detail.description.takeIf { it.isNotBlank() }?.let { Text(it) }
                    // The counter and bar are shown only for a positive target. A target of zero
                    // or less leaves just the title and description.
                    if (detail.target > 0) {
                        Text("${detail.current} из ${detail.target}")
                        // Unlocked achievements show only the counter, while locked ones also get
                        // a bar drawn from fraction.
                        if (!detail.isUnlocked) {
                            LinearProgressIndicator(
                                progress = { detail.fraction.toFloat() },
                                modifier = Modifier.fillMaxWidth(),
                                color = velviLinBlue,
                                trackColor = velviLinBlue.copy(alpha = 0.14f),
                                drawStopIndicator = {},
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows the upcoming goal as one clickable column: a locked emblem beside the title and
 * description, then a progress bar with an "N of M" counter. The whole column forwards taps to
 * onDetails.
 */
@Composable
private fun NextAchievement(
    achievement: PlayerHomeAchievement,
    onDetails: () -> Unit,
) {
    Column(
        modifier = Modifier
            .testTag("home.achievements.detail.next")
            .clickable(onClick = onDetails),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The emblem is fixed at 48dp and aligned to the top, so a multi-line title or
            // description grows beside it without stretching it.
            LockedRewardEmblem()
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = achievement.title,
                    style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.SemiBold),
                )
                achievement.description.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        style = VelviLinReferenceType.subheadline,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar takes the space the counter leaves over. Its semantics give screen readers
            // the title and the current and target counts, because a progress bar conveys no text
            // of its own.
            LinearProgressIndicator(
                progress = { achievement.fraction.toFloat() },
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        contentDescription =
                            "Прогресс цели ${achievement.title}: ${achievement.current} из ${achievement.target}"
                    },
                color = velviLinBlue,
                trackColor = velviLinBlue.copy(alpha = 0.14f),
                drawStopIndicator = {},
            )
            // The counter here is unconditional. Unlike the dialog, this row prints current and
            // target even when target is zero.
            Text(
                text = "${achievement.current} из ${achievement.target}",
                style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Draws a 48dp circular trophy with a small lock badge overlapping its bottom-right corner. Both
 * icons pass null content descriptions because the surrounding row's text already describes the
 * goal.
 */
@Composable
private fun LockedRewardEmblem() {
    Box(
        modifier = Modifier.size(48.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, velviLinCardStroke),
        ) {
            Icon(
                imageVector = Icons.Filled.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.padding(11.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The badge Surface has no fixed size, so it wraps the lock icon. The two 2dp paddings
        // stack to 4dp on each side, and BottomEnd alignment pins it over the corner of the larger
        // circle.
        Surface(
            modifier = Modifier.align(Alignment.BottomEnd),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, velviLinCardStroke),
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.padding(2.dp).padding(2.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Used when there is no next goal. It shows one achievement with a status badge, and adds progress
 * details only while the achievement is still locked.
 */
@Composable
private fun PrimaryAchievement(
    achievement: PlayerHomeAchievement,
    onDetails: () -> Unit,
) {
    Column(
        modifier = Modifier
            .testTag("home.achievements.reward")
            .clickable(onClick = onDetails),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = achievement.title,
                style = VelviLinReferenceType.headline.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.weight(1f),
            )
            // Label, icon and tint share one unlocked check: teal with a check mark when unlocked,
            // and the muted variant colour with a trophy when not.
            val kindTitle = if (achievement.isUnlocked) "Открыто" else "Текущая цель"
            val kindColor = if (achievement.isUnlocked) velviLinSupportTeal else MaterialTheme.colorScheme.onSurfaceVariant
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (achievement.isUnlocked) Icons.Filled.CheckCircle else Icons.Filled.EmojiEvents,
                    contentDescription = null,
                    tint = kindColor,
                )
                Text(
                    text = kindTitle,
                    style = VelviLinReferenceType.caption,
                    color = kindColor,
                )
            }
        }

        achievement.description.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                style = VelviLinReferenceType.subheadline,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The counter, percentage and bar appear only for locked achievements; an unlocked one
        // shows just its title, badge and description.
        if (!achievement.isUnlocked) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${achievement.current} из ${achievement.target}",
                    style = VelviLinReferenceType.subheadline,
                )
                // The percentage scales fraction to 0–100 and rounds it. For example, a fraction
                // of 0.42 gives 42.0, which is shown as "42%".
                Text(
                    text = "${(achievement.fraction * 100).roundToInt()}%",
                    style = VelviLinReferenceType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The fraction is converted to Float because the progress lambda expects a Float. The
            // semantics text repeats the counts for accessibility services.
            LinearProgressIndicator(
                progress = { achievement.fraction.toFloat() },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        contentDescription =
                            "Прогресс достижения ${achievement.title}: ${achievement.current} из ${achievement.target}"
                    },
                color = velviLinBlue,
                trackColor = velviLinBlue.copy(alpha = 0.14f),
                drawStopIndicator = {},
            )
        }
    }
}

/**
 * A compact one-line row for an already earned achievement, shown under the next goal. Tapping it
 * opens the same details dialog through onDetails.
 */
@Composable
private fun EarnedAchievement(
    achievement: PlayerHomeAchievement,
    onDetails: () -> Unit,
) {
    // The row shares the test tag of PrimaryAchievement. The two are composed in mutually
    // exclusive branches, so the tag matches at most one node. Merging descendants makes the row a
    // single accessibility node carrying the custom description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("home.achievements.reward")
            .clickable(onClick = onDetails)
            .semantics(mergeDescendants = true) {
                contentDescription = "Получено достижение: ${achievement.title}"
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon stays decorative because the merged row description already announces
        // that the achievement was earned.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = velviLinSupportTeal,
        )
        Text(
            text = achievement.title,
            style = VelviLinReferenceType.subheadline.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
