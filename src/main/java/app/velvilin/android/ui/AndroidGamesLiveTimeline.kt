/*
 * Draws one row of a live game timeline for an AndroidLiveEvent. liveLineStyle turns the event
 * type into a caption title, tint, critical flag and icon. liveLineCaption joins that title with a
 * label for the event's phase. The row then shows the time, a tinted icon circle, the event text
 * and the caption. Highlighted rows get a tinted rounded card in place of the thin divider that
 * plain rows draw under them.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLiveEvent
import app.velvilin.android.network.displayText
import app.velvilin.android.network.formatLiveEventAt

/**
 * rolesVisible is passed on to displayText, which builds the main line, so the same event can show
 * with or without role details.
 */
@Composable
fun AndroidLiveTimelineRow(event: AndroidLiveEvent, rolesVisible: Boolean, modifier: Modifier = Modifier) {
    val style = liveLineStyle(event.eventType)
    // Fouls are not critical in their style, yet they still get the highlighted card here; the
    // text colour on the main line follows only style.critical, so a foul's text stays white.
    val critical = style.critical || style.title == "Фол"
    val shape = RoundedCornerShape(14.dp)
    // The 8dp horizontal padding is added only to carded rows, so their content sits inside the
    // border while plain rows stay flush with the list.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (critical) Modifier
                    .clip(shape)
                    .background(style.tint.copy(alpha = 0.14f))
                    .border(1.dp, style.tint.copy(alpha = 0.42f), shape)
                else Modifier
            )
            .padding(horizontal = if (critical) 8.dp else 0.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 62dp width keeps every time label the same width, so icons and text line
            // up down the list.
            Text(formatLiveEventAt(event.occurredAt), modifier = Modifier.width(62.dp), color = velviLinMuted, style = MaterialTheme.typography.labelMedium)
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).background(style.tint.copy(alpha = 0.18f)).border(1.dp, style.tint.copy(alpha = 0.34f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(style.icon, contentDescription = style.title, modifier = Modifier.size(18.dp), tint = style.tint)
            }
            Column(
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only styles marked critical colour the main text with their tint, for example
                // red for a kill or green for the game result.
                Text(event.displayText(rolesVisible), color = if (style.critical) style.tint else Color.White, style = MaterialTheme.typography.bodyMedium)
                Text(liveLineCaption(style.title, event.phase), color = velviLinMuted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            }
        }
        // Carded rows need no separator, so the divider is drawn only under plain rows, inset at
        // 72dp from the start.
        if (!critical) Box(Modifier.padding(start = 72.dp, top = 8.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.06f)))
    }
}

/**
 * The first matching branch wins, so the order matters: "final_speech" must come before "speech",
 * and "revote" before "vote", because "revote" also contains "vote". A type like "voting_started"
 * has no "vote" substring and needs the separate "voting" test. In the last named branch, a type
 * holding "phase" gets "Фаза"; one holding only "all_out" gets "Переголосование".
 */
private fun liveLineStyle(type: String): LiveLineStyle {
    // Lowercasing makes every substring test case-insensitive; only "game_finished" is matched
    // exactly.
    val t = type.lowercase()
    return when {
        t == "game_finished" -> LiveLineStyle("Итог игры", velviLinGreen, true, Icons.Filled.Flag)
        "final_speech" in t -> LiveLineStyle("Последняя речь", velviLinBlue, false, Icons.Filled.Campaign)
        "speech" in t -> LiveLineStyle("Речь", velviLinBlue, false, Icons.Filled.Mic)
        "nomination" in t || "nominated" in t -> LiveLineStyle("Выставление", Color(0xFFFF9F43), false, Icons.Filled.Balance)
        "revote" in t -> LiveLineStyle("Переголосование", velviLinViolet, false, Icons.Filled.Sync)
        "vote" in t || "voting" in t -> LiveLineStyle("Голосование", velviLinBlue, false, Icons.Filled.HowToVote)
        "protocol_note" in t -> LiveLineStyle("Протокол", velviLinViolet, false, Icons.AutoMirrored.Filled.Notes)
        "night_kill" in t || "player_killed" in t -> LiveLineStyle("Убийство", velviLinRed, true, Icons.Filled.Warning)
        "disqualification" in t || "player_removed" in t -> LiveLineStyle("Удаление", velviLinRed, true, Icons.Filled.Warning)
        "missed" in t -> LiveLineStyle("Ночь", velviLinRed, true, Icons.Filled.Warning)
        "check" in t -> LiveLineStyle("Проверка", velviLinCyan, false, Icons.Filled.Shield)
        "foul" in t -> LiveLineStyle("Фол", velviLinGold, false, Icons.Filled.Warning)
        "best_move" in t -> LiveLineStyle("Лучший ход", velviLinGold, false, Icons.Filled.Star)
        "all_out" in t || "phase" in t -> LiveLineStyle(if ("phase" in t) "Фаза" else "Переголосование", velviLinViolet, false, Icons.Filled.Sync)
        else -> LiveLineStyle("Событие", velviLinBlue, false, Icons.Filled.GridView)
    }
}

/**
 * Examples: title "Речь" with phase "day" gives "Речь · День"; title "Фаза" with phase "night"
 * gives just "Ночь".
 */
private fun liveLineCaption(title: String, phase: String): String {
    // An unknown phase maps to an empty label, which the filter below removes.
    val phaseLabel = when (phase) {
        "voting" -> "Голосование"
        "dayDiscussion" -> "День"
        "roleAssignment" -> "Раздача ролей"
        "day" -> "День"
        "night" -> "Ночь"
        "freeSeating" -> "Свободная посадка"
        "result" -> "Итог"
        else -> ""
    }
    // The generic "Фаза" title is dropped so that the phase label alone names the row.
    val phaseTitle = if (title == "Фаза") null else title
    // This stops repeats such as "Голосование · Голосование" when the title and phase say the same
    // thing.
    val dedupedPhaseLabel = if (phaseLabel == title) null else phaseLabel
    // If both parts are empty, for example "Фаза" with an unknown phase, the joined text is blank
    // and ifBlank falls back to the title.
    return listOf(phaseTitle.orEmpty(), dedupedPhaseLabel.orEmpty())
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString(" · ")
        .ifBlank { title }
}
