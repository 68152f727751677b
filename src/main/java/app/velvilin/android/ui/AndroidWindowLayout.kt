/*
 * Bundles a width class with the navigation-rail choice and two maximum widths in Dp.
 */
package app.velvilin.android.ui

import androidx.compose.ui.unit.Dp

data class AndroidWindowLayout(
    val widthClass: AndroidWindowWidthClass,
    val usesNavigationRail: Boolean,
    val contentMaxWidth: Dp,
    val standaloneMaxWidth: Dp,
)
