/*
 * Provides shared filter-chip colors and two animation durations in milliseconds.
 */
package app.velvilin.android.ui

import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * This must run inside composition. Selected chips get a 35%-alpha violet container with a white
 * label and icon, and disabled labels drop to half alpha.
 */
@Composable
fun velviLinChipColors(): SelectableChipColors =
    FilterChipDefaults.filterChipColors(
        containerColor = velviLinSurfaceRaised,
        labelColor = velviLinMuted,
        iconColor = velviLinMuted,
        selectedContainerColor = velviLinViolet.copy(alpha = 0.35f),
        selectedLabelColor = Color.White,
        selectedLeadingIconColor = Color.White,
        disabledContainerColor = velviLinSurface,
        disabledLabelColor = velviLinMuted.copy(alpha = 0.5f),
    )

/**
 * Selection (160 ms) is set shorter than content (200 ms).
 */
const val ContentDurationMillis = 200
const val SelectionDurationMillis = 160
