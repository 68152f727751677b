/*
 * Lists the three placements available to a home route.
 */
package app.velvilin.android.ui

internal enum class AndroidHomeRoutePlacement { Top, AfterSummary, AfterProgress }
