/*
 * Wraps the controller's submitPending as a no-argument callable that forwards each call.
 */
package app.velvilin.android.ui

internal class SubmitPendingFunction(controller: AndroidEventRosterController) : () -> Unit by controller::submitPending
