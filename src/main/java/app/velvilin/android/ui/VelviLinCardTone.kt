/*
 * Names three card tone variants and carries no data of its own.
 */
package app.velvilin.android.ui

enum class VelviLinCardTone {
    Raised, Ios, IosEvent
}
