/*
 * Wraps the controller's updateNickname as a one-string callable that forwards its argument.
 */
package app.velvilin.android.ui

internal class UpdateNicknameFunction(controller: AndroidEventRosterController) : (String) -> Unit by controller::updateNickname
