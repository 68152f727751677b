/*
 * Wraps the controller's dismissRemove as a no-argument callable that forwards each call.
 */
package app.velvilin.android.ui

internal class DismissRemoveFunction(controller: AndroidEventRosterController) : () -> Unit by controller::dismissRemove
