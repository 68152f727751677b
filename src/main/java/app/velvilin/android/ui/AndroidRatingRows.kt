/*
 * Renders rating screens in Compose: a card with the signed-in player's own standing and a titled
 * list of ranked stats rows. AndroidRatingRowList draws the heading, then either an empty-state
 * message or one AndroidRatingRow per entry, with dividers between them. Each row shows a place,
 * an identity mark, a title with an optional subtitle and the value, and it accepts taps only when
 * a callback is supplied.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.session.AndroidGuestPlayerSelection
import app.velvilin.android.session.AndroidSession

@Composable
internal fun AndroidRatingMeCard(
    session: AndroidSession?,
    selection: AndroidGuestPlayerSelection? = null,
    onDetails: (String) -> Unit = {},
) {
    // Forwards every argument unchanged, so a null selection and the no-op onDetails default reach
    // AndroidProfileProgress as-is.
    AndroidProfileProgress(session, selection, onDetails)
}

@Composable
internal fun AndroidRatingRowList(
    title: String,
    rows: List<AndroidStatsRow>,
    onOpen: ((AndroidStatsRow) -> Unit)? = null,
) {
    VelviLinCard(tone = VelviLinCardTone.Ios) {
        Text(
            title,
            style = VelviLinReferenceType.systemHeadline,
        )
        // An empty list shows only the placeholder text, with no rows or dividers.
        if (rows.isEmpty()) {
            Text(
                "Данных пока нет.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = VelviLinReferenceType.systemSubheadline,
            )
        } else {
            Column {
                // The place is 1-based from the list position and is used only when the row has no
                // rank of its own.
                rows.forEachIndexed { index, row ->
                    AndroidRatingRow(index + 1, row, onOpen)
                    // Dividers go only between rows: with three rows, they follow indices 0 and 1
                    // but not 2.
                    if (index != rows.lastIndex) HorizontalDivider(color = velviLinText.copy(alpha = 0.22f))
                }
            }
        }
    }
}

@Composable
private fun AndroidRatingRow(
    place: Int,
    row: AndroidStatsRow,
    onOpen: ((AndroidStatsRow) -> Unit)?,
) {
    // The test tag is keyed by row.id so each entry can be found individually; clickable is added
    // only when onOpen is non-null, so rows without a callback get no click handling.
    val rowModifier = Modifier
        .fillMaxWidth()
        .testTag(AndroidUiTags.ratingRow(row.id))
        .then(if (onOpen != null) Modifier.clickable { onOpen(row) } else Modifier)

    Row(
        modifier = rowModifier
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row's own rank wins over list position: at index 4, a rank of 12 shows "12", while a
        // null rank shows "5".
        Text(
            "${row.rank ?: place}",
            color = MaterialTheme.colorScheme.primary,
            style = VelviLinReferenceType.systemSubheadline,
        )
        AndroidIdentityMark(
            row.title,
            AndroidUiTags.ratingAvatar(row.id),
            row.avatarUrl.ifBlank { row.logoUrl },
        )
        // Weight 1 gives this column the leftover width, which keeps the value text at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                row.title,
                color = velviLinText,
                style = VelviLinReferenceType.systemSubheadline.copy(fontWeight = FontWeight.SemiBold),
            )
            // A blank subtitle is omitted; otherwise it is cut to one line with an ellipsis.
            if (row.subtitle.isNotBlank()) {
                Text(
                    row.subtitle,
                    color = velviLinMuted,
                    style = VelviLinReferenceType.systemCaption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Text(row.value, style = VelviLinReferenceType.systemHeadline.copy(fontWeight = FontWeight.Bold))
    }
}
