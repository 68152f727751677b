/*
 * Shows the announcement-editor entry on an event screen. A local eligibility test decides whether
 * anything renders at all. A remembered gate model then runs a server access check and exposes
 * flags that pick one of four visible states. Each gate instance is checked once when it enters
 * composition and closed when it leaves or is replaced.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidEventAnnouncementEditRepository
import app.velvilin.android.network.AndroidEventAnnouncementEditSnapshot
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.session.AndroidSession

/** Event-detail entry to the announcement editor, gated by a server-side access check. */
@Composable
fun AndroidEventAnnouncementEditEntry(
    event: AndroidUpcomingEvent,
    session: AndroidSession,
    repository: AndroidEventAnnouncementEditRepository,
    onOpen: (AndroidEventAnnouncementEditSnapshot) -> Unit
) {
    // Returning before any remember means ineligible users never create a gate or start a check.
    if (!canOfferEventAnnouncementEdit(event, session)) return
    val scope = rememberCoroutineScope()
    // session.token is a key even though the model never receives it, so a new token also yields a
    // fresh gate and a fresh check.
    val gate = remember(event.id, event.clubId, event.status, session.userId, session.token, session.clubRoles, repository) {
        AndroidEventAnnouncementEditGateModel(event, session.userId, session.clubRoles, repository, scope)
    }
    // The effect is keyed on the gate, so check runs once per gate instance and again only when
    // the gate is rebuilt.
    LaunchedEffect(gate) { gate.check() }
    DisposableEffect(gate) { onDispose(gate::close) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Branches are tested in order, so canOpen wins over loading or error. If no flag is set,
        // the column stays empty.
        when {
            gate.canOpen -> TextButton(
                onClick = { gate.snapshot?.let(onOpen) },
                modifier = Modifier.testTag("games.event.announcement.edit"),
                content = { Text("Редактировать анонс") }
            )
            gate.loading -> Text("Проверяем доступ к редактору…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            gate.accessDenied -> Text("Редактирование этого вечера недоступно.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            gate.error -> {
                Text("Не удалось проверить доступ к редактору.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // Retry calls check again on the same gate instead of building a new one.
                VelviLinCompactSecondaryButton("Повторить проверку", gate::check, Modifier.testTag("games.event.announcement.access.retry"))
            }
        }
    }
}
