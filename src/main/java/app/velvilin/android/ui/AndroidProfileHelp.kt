/*
 * Shows two profile action rows that open the help center and privacy policy pages. Each tap sends
 * an ACTION_VIEW intent for a fixed URL through the composable's current context.
 */
package app.velvilin.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * These public constants can be reused outside this composable.
 */
const val ANDROID_HELP_CENTER = "https://games.example/help/"
const val ANDROID_PRIVACY_POLICY = "https://games.example/help/privacy/"

@Composable
internal fun AndroidProfileHelp() {
    // The context is read during composition because the click lambdas cannot read
    // CompositionLocals.
    val context = LocalContext.current
    AndroidProfileActionRow(
        title = "Help Center",
        subtitle = "Как пользоваться VelviLin",
        icon = Icons.Filled.Info,
        testTag = "profile_help_link",
    ) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_HELP_CENTER))) }
    AndroidProfileActionRow(
        title = "Политика конфиденциальности",
        subtitle = "Как мы храним данные",
        icon = Icons.Filled.Lock,
        testTag = "profile_privacy",
    ) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_PRIVACY_POLICY))) }
}
