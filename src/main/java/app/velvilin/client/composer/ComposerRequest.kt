/*
 * Token carrying a generation number; only this module can construct one.
 */
package app.velvilin.client.composer

class ComposerRequest internal constructor(internal val generation: Long)
