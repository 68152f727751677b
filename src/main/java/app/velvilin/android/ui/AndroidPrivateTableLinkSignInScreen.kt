/*
 * Shows a centered full-screen prompt explaining that a personal table invitation needs sign-in. A
 * primary button calls onOpenSignIn, and a secondary inline action calls onBack.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun AndroidPrivateTableLinkSignInScreen(
    onOpenSignIn: () -> Unit,
    onBack: () -> Unit,
) {
    // Sends the system back gesture to the same onBack callback as the Назад action, so both exits
    // behave alike.
    BackHandler { onBack() }
    // The test tag lets UI tests find this screen, and safeDrawingPadding keeps the content clear
    // of system bars and cutouts before the fixed 24dp inset is applied.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp).testTag("closed_table_link.sign_in"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Это личное приглашение за стол.", style = MaterialTheme.typography.titleLarge)
        Text("Войдите в VelviLin, чтобы открыть его.", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        VelviLinPrimaryButton("Перейти ко входу", onOpenSignIn, Modifier.padding(top = 20.dp))
        VelviLinInlineAction("Назад", onBack, Modifier.padding(top = 8.dp))
    }
}
