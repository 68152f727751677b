/*
 * Wraps the controller's dismissAdd as a no-argument callable that forwards each call.
 */
package app.velvilin.android.ui

internal class DismissAddFunction(controller: AndroidEventRosterController) : () -> Unit by controller::dismissAdd
