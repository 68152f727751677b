package app.velvilin.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Title, tint, emphasis and icon of one live timeline row.
 */
internal data class LiveLineStyle(
    val title: String,
    val tint: Color,
    val critical: Boolean,
    val icon: ImageVector
)
