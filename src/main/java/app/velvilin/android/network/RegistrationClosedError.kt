/*
 * Reports closed game registration as an IOException with a fixed Russian message.
 */
package app.velvilin.android.network

import java.io.IOException

class RegistrationClosedError : IOException("Запись на эту игру закрыта.")
