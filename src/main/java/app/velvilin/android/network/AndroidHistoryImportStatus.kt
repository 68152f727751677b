/*
 * Converts history import job statuses to and from their lowercase wire strings. Parsing is an
 * exact, case-sensitive match, so any other string becomes UNKNOWN.
 */
package app.velvilin.android.network

/**
 * Lifecycle phases of a history import job: awaiting source auth →
 * discovering → building preview → preview ready → publishing →
 * published / failed / cancelled / rolled back. Unrecognised wire values
 * map to [UNKNOWN].
 */
enum class AndroidHistoryImportStatus(val wireValue: String) {
    AWAITING_SOURCE_AUTH("awaiting_source_auth"),
    DISCOVERING("discovering"),
    BUILDING_PREVIEW("building_preview"),
    PREVIEW_READY("preview_ready"),
    PUBLISHING("publishing"),
    PUBLISHED("published"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    ROLLED_BACK("rolled_back"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Entries are scanned in declaration order. A server value of "unknown" also gives
         * UNKNOWN, so it cannot be told apart from an unrecognised string.
         */
        fun fromWire(value: String): AndroidHistoryImportStatus =
            entries.firstOrNull { it.wireValue == value } ?: UNKNOWN
    }
}
