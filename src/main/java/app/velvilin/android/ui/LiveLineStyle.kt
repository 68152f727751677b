package app.velvilin.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * This class is private to this file, so no code outside it can create these styles.
 */
private data class LiveLineStyle(
    val title: String,
    val tint: Color,
    val critical: Boolean,
    val icon: ImageVector
)
