/*
 * Holds one back-arrow icon lambda, identical to backIcon but declared separately for this screen.
 */
package app.velvilin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val followSettingsBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}
