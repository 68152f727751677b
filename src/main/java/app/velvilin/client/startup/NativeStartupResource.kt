/*
 * Startup loads: core first, then two deferred loads gated on it.
 */
package app.velvilin.client.startup

enum class NativeStartupResource { CORE, ENRICHMENT, PROGRESS }
