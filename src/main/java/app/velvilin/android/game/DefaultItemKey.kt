/*
 * A key function that ignores its item and always returns null.
 */
package app.velvilin.android.game

private val DefaultItemKey: (Any?) -> Any? = { null }
