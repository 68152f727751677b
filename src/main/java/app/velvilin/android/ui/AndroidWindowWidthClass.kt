/*
 * Names three width classes, whose ordinals and comparisons follow their declaration order.
 */
package app.velvilin.android.ui

enum class AndroidWindowWidthClass { Compact, Medium, Expanded }
