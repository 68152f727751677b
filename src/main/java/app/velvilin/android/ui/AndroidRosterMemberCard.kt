/*
 * Renders one roster entry as a rounded card with an identity mark, the nickname and an optional
 * subtitle, plus an optional remove button laid over its top-right corner. The outer Box adds tap
 * handling only when onOpenPlayer is given, so cards without that handler get no click behaviour
 * or extra semantics. The subtitle comes from AndroidArrivalTime.rosterSubtitle, built from
 * arrival, arrivalIntent and goMafiaElo. The remove button shows only when removalTag is supplied,
 * and it also serves as that button's test tag.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidArrivalTime

/**
 * profileTag defaults to nick, so the public-player test tag is built from the nickname unless the
 * caller passes another value or null.
 */
@Composable
fun AndroidRosterMemberCard(
    nick: String, arrival: String?, photo: String, modifier: Modifier, removalTag: String?, busy: Boolean, onRemove: () -> Unit,
    arrivalIntent: String? = null,
    playerId: String? = null,
    profileTag: String = nick,
    onOpenPlayer: (() -> Unit)? = null,
    goMafiaElo: Double? = null,
) {
    // The caller's modifier comes first and the click, semantics and tag chain is appended through
    // then. The Box holds the row and the remove button as siblings, so the button can align to
    // the Box's corner independently of the row's layout.
    Box(
        modifier = modifier.then(
            if (onOpenPlayer != null) Modifier
                .clickable(
                    enabled = true,
                    onClickLabel = "Открыть карточку $nick",
                    role = Role.Button,
                    onClick = onOpenPlayer,
                )
                .semantics { contentDescription = "Публичная карточка игрока $nick" }
                .testTag(AndroidUiTags.publicPlayerRosterMember(profileTag))
            else Modifier,
        ),
    ) {
        // The min height of 58dp keeps cards even when the subtitle is missing. The row's test tag
        // depends only on nick.
        Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.055f))
            .border(1.dp, Color.White.copy(alpha = 0.045f), RoundedCornerShape(16.dp))
            .padding(start = 10.dp, top = 7.dp, end = 12.dp, bottom = 7.dp)
            .testTag(AndroidUiTags.gamesGoing(nick)),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AndroidIdentityMark(nick, "", photo, size = 34)
        // weight(1f) gives this column whatever width is left after the 34dp mark and the 8dp
        // spacing. The nickname wraps within it up to two lines before ellipsizing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                nick, style = VelviLinReferenceType.systemSubheadline.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // When rosterSubtitle returns null, the second line is left out entirely rather than
            // drawn empty.
            val subtitle = AndroidArrivalTime.rosterSubtitle(arrival, arrivalIntent, goMafiaElo)
            if (subtitle != null) {
                Text(
                    subtitle, style = VelviLinReferenceType.caption2.copy(fontFamily = FontFamily.SansSerif),
                    color = velviLinMuted, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        }
        // Кнопка удаления — в правом верхнем углу карточки поверх содержимого, не смещая текст.
        if (removalTag != null) {
            // The button is 44dp, and offsetting it by 8dp right and 10dp up pushes part of it
            // past the card's edge. Disabling it while busy stops repeated removal taps until the
            // pending operation ends.
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 8.dp, y = (-10).dp)
                    .size(44.dp)
                    .testTag(removalTag),
                enabled = !busy,
            ) {
                // Only this 20dp circle with its 12dp icon is visible. It is centred inside the
                // larger 44dp touch target.
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(velviLinSurfaceRaised),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Удалить $nick",
                        tint = velviLinRed,
                        modifier = Modifier.size(12.dp),
                    )
                }
            }
        }
    }
}
