/*
 * The lower-camel colour names the screens read. Each is the same value as its upper-camel colour
 * in AndroidVelviLinTheme.kt; they stand in this file because both spellings of a top-level
 * property compile to the same JVM getter name, which may not share one file class.
 */
package app.velvilin.android.ui

val velviLinBackground get() = VelviLinBackground
val velviLinBackgroundBottom get() = VelviLinBackgroundBottom
val velviLinSurface get() = VelviLinSurface
val velviLinSurfaceRaised get() = VelviLinSurfaceRaised
val velviLinBlue get() = VelviLinBlue
val velviLinViolet get() = VelviLinViolet
val velviLinCyan get() = VelviLinCyan
val velviLinGreen get() = VelviLinGreen
val velviLinRed get() = VelviLinRed
val velviLinGold get() = VelviLinGold
val velviLinText get() = VelviLinText
val velviLinMuted get() = VelviLinMuted
val velviLinCardStroke get() = VelviLinCardStroke
val velviLinSupportTeal get() = VelviLinSupportTeal
