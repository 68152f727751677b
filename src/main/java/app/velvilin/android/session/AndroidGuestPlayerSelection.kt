/*
 * Pairs a guest player's id with the nickname shown for it.
 */
package app.velvilin.android.session

data class AndroidGuestPlayerSelection(val playerId: String, val nickname: String)
