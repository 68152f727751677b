/*
 * Renders the registration controls for one upcoming game: a closed-registration notice, prompts
 * to confirm a social account, and the register or cancel button. AndroidGamesRegisterActions
 * reads the event's viewerCancellationState and acceptsRegistration to decide which of these to
 * show. It passes the button itself to AndroidGamesRegistrationButton. No state is kept here, and
 * every tap goes out through the onLinkSocial or onToggle callbacks.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.acceptsRegistration
import java.time.Instant

@Suppress("LongParameterList")
@Composable
fun AndroidGamesRegisterActions(
    event: AndroidUpcomingEvent,
    registered: Boolean,
    signedIn: Boolean,
    canCancelRegistration: Boolean,
    busy: Boolean,
    onLinkSocial: (String) -> Unit,
    now: Instant = Instant.now(),
    serverClosed: Boolean = false,
    primaryActionInBar: Boolean = false,
    onToggle: () -> Unit,
) {
    // A state such as "link_vk" yields "vk", and any state without the "link_" prefix yields null.
    val linkingProvider = event.viewerCancellationState.removePrefix("link_").takeIf { event.viewerCancellationState.startsWith("link_") }
    // A registered viewer can act only when cancellation is allowed, and an unregistered one only
    // when neither serverClosed nor acceptsRegistration closes the game.
    val canAct = (registered && canCancelRegistration) || (!registered && !serverClosed && event.acceptsRegistration(now))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!registered && (serverClosed || !event.acceptsRegistration(now))) {
            Text("Запись на эту игру закрыта.")
        }
        if (registered && linkingProvider != null) {
            val providerName = socialLabel(linkingProvider)
            Text("Подтвердите свой $providerName, чтобы отменить участие здесь.")
            // The click lambda is remembered per callback and provider, so recomposition does not
            // hand the button a new onClick each time.
            VelviLinPrimaryButton(
                title = "Подтвердить $providerName",
                onClick = remember(onLinkSocial, linkingProvider) { { onLinkSocial(linkingProvider) } },
            )
        }
        if (!registered && signedIn) {
            Text("Уже записались в чате? Подтвердите аккаунт и обновите состав.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                listOf("telegram", "vk", "max").forEach { provider ->
                    TextButton(onClick = remember(provider, onLinkSocial) { { onLinkSocial(provider) } }) { Text(socialLabel(provider)) }
                }
            }
        }
        // With a pending link and no cancel right, canAct is false, so neither the notice nor the
        // button appears.
        if (registered && !canCancelRegistration && linkingProvider == null) {
            Text("Эту заявку нужно изменить в исходном чате.")
        } else if (canAct && !primaryActionInBar) {
            // When primaryActionInBar is true the button is left out of this column.
            AndroidGamesRegistrationButton(registered, busy, event.viewerCancellationState, onToggle)
        }
    }
}

@Composable
fun AndroidGamesRegistrationButton(registered: Boolean, busy: Boolean, cancellationState: String, onToggle: () -> Unit) {
    // Busy takes priority, so a save in progress always shows the progress label and disables the
    // button.
    val label = when {
        busy -> if (registered) "Сохраняем…" else "Записываем…"
        registered && cancellationState == "ready" -> "Отменить моё участие"
        registered -> "Отменить заявку приложения"
        else -> "Записаться"
    }
    VelviLinReferenceRegistrationButton(
        text = label,
        onClick = onToggle,
        modifier = Modifier.testTag("games.registration.open"),
        enabled = !busy,
    )
}

/**
 * Any provider other than "vk" or "max" is labelled Telegram.
 */
private fun socialLabel(provider: String): String = when (provider) {
    "vk" -> "VK"
    "max" -> "MAX"
    else -> "Telegram"
}
