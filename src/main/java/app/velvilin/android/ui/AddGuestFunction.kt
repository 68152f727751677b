/*
 * Wraps the controller's addGuest as a no-argument callable that forwards each call.
 */
package app.velvilin.android.ui

internal class AddGuestFunction(controller: AndroidEventRosterController) : () -> Unit by controller::addGuest
