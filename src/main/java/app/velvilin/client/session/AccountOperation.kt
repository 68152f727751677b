/*
 * Authentication and update reset pending account calls, but refresh does not.
 */
package app.velvilin.client.session

enum class AccountOperation { REFRESH, AUTHENTICATION, UPDATE }
