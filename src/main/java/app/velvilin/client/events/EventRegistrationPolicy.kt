/*
 * Decides whether a player may register for an evening and with what arrival time, and maps server
 * failures to issues. Times are minutes from midnight, and minutes before 06:00 belong to the
 * previous night, so an arrival after midnight counts as later than an evening start.
 */
package app.velvilin.client.events

object EventRegistrationPolicy {
    const val closingHour = 6

    fun accepts(status: String, enabled: Boolean, nowMillis: Long, eveningEndMillis: Long): Boolean =
        enabled && status == "scheduled" && eveningEndMillis > nowMillis

    fun arrivalAllowed(startMinute: Int, value: String?): Boolean {
        if (value == null) return true
        // Example: a start of 20:00 (1200) with arrival "01:15" gives 75. That is read as 1515,
        // which is not below 1200, so it is allowed; "19:00" is rejected.
        if (startMinute !in 0..<1_440 || !Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(value)) {
            return false
        }
        val hours = value.take(2).toInt()
        val minutes = value.takeLast(2).toInt()
        return hours * 60 + minutes gamingAtLeast startMinute
    }

    fun defaultArrival(startMinute: Int): String {
        // One hour after the start, capped at 05:59 of the gaming night.
        val minute = minOf(gamingMinute(startMinute) + 60, 1_799) % 1_440
        return "${(minute / 60).toString().padStart(2, '0')}:${(minute % 60).toString().padStart(2, '0')}"
    }

    fun validate(input: RegistrationInput, action: RegistrationAction): RegistrationIssue {
        // Cancelling is never blocked, even after registration has closed.
        if (action == RegistrationAction.CANCEL) return RegistrationIssue.NONE
        if (!accepts(input.status, input.enabled, input.nowMillis, input.eveningEndMillis)) {
            return RegistrationIssue.CLOSED
        }
        if (input.nickname.isBlank()) return RegistrationIssue.NICKNAME_REQUIRED
        if (!arrivalAllowed(input.startMinute, input.arrivalTime)) return RegistrationIssue.ARRIVAL_INVALID
        return RegistrationIssue.NONE
    }

    fun failure(statusCode: Int, errorCode: String): RegistrationIssue = when {
        // Any other 4xx, including a 409 with a different code, is a rejection; every other status
        // counts as a connection problem.
        statusCode == 409 && errorCode == "registration_closed" -> RegistrationIssue.CLOSED
        statusCode in 400..<500 -> RegistrationIssue.REJECTED
        else -> RegistrationIssue.CONNECTION
    }

    private infix fun Int.gamingAtLeast(other: Int) = gamingMinute(this) >= gamingMinute(other)

    // Minutes before the closing hour count as part of the previous evening.
    fun gamingMinute(minute: Int) = if (minute < closingHour * 60) minute + 1_440 else minute
}
