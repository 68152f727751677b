/*
 * Renders a card of the user's club roles. It shows a headline, then either an empty-state line
 * or, for each role, the club name, the title from roleTitle, and action buttons. Both actions are
 * passed back to the caller: event creation receives the whole role, while the club games button
 * sends only its clubId.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.android.session.roleTitle

@Composable
fun AndroidClubRolesCard(
    roles: List<AndroidClubRole>,
    onOpenClubOs: (clubId: String) -> Unit,
    onCreateEvent: (AndroidClubRole) -> Unit = {},
) {
    VelviLinCard(
        Modifier.testTag("club_roles_card"),
        tone = VelviLinCardTone.Ios,
        contentPadding = 16.dp,
        cornerRadius = 22.dp,
    ) {
        Text("Управление клубом", style = VelviLinReferenceType.systemHeadline)
        if (roles.isEmpty()) {
            Text(
                "Клубных ролей пока нет.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            roles.forEach { role ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(role.clubName, style = VelviLinReferenceType.systemHeadline)
                    Text(role.roleTitle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only roles whose grantsEventCreation is true get this button. Its test tag
                    // embeds clubId, so tags stay distinct as long as club ids differ.
                    if (role.grantsEventCreation) {
                        VelviLinSecondaryButton(
                            text = "Создать вечер",
                            onClick = { onCreateEvent(role) },
                            modifier = Modifier.testTag("club.event.create.${role.clubId}"),
                        )
                    }
                    VelviLinSecondaryButton(
                        text = "Игры клуба",
                        onClick = { onOpenClubOs(role.clubId) },
                        modifier = Modifier.testTag(AndroidUiTags.clubOs(role.clubId)),
                    )
                }
            }
        }
    }
}
