/*
 * Lists the debug scenarios, each keyed by a lowercase string value.
 */
package app.velvilin.android.release

enum class AndroidExperienceDebugScenario(val value: String) {
    Soft("soft"),
    Force("force"),
    WhatsNew("whats-new"),
    Rating("rating"),
    Notifications("notifications"),
    Banner("banner");

    companion object {
        /**
         * Gives null when value is null or equals no entry's value exactly.
         */
        fun from(value: String?): AndroidExperienceDebugScenario? =
            entries.firstOrNull { it.value == value }
    }
}
