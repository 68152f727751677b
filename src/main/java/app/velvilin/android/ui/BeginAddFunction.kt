/*
 * Wraps the controller's beginAdd as a no-argument callable that forwards each call.
 */
package app.velvilin.android.ui

internal class BeginAddFunction(controller: AndroidEventRosterController) : () -> Unit by controller::beginAdd
