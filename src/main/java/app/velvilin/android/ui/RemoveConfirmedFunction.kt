/*
 * Wraps the controller's removeConfirmed as a no-argument callable that forwards each call.
 */
package app.velvilin.android.ui

internal class RemoveConfirmedFunction(controller: AndroidEventRosterController) : () -> Unit by controller::removeConfirmed
