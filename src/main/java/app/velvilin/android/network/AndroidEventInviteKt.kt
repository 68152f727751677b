/*
 * Builds a multi-line share message for an event. The opening and call-to-action lines are worded
 * by whether registration is open, and the "already in list" line appears only when going has at
 * least one entry, naming the first.
 */
package app.velvilin.android.network

fun AndroidUpcomingEvent.inviteText(): String = listOfNotNull(
    if (registrationEnabled) "Идём на мафию" else "Состав на игру в мафию",
    title,
    "${formatEventWhen(scheduledAt)} · $club · $city",
    going.firstOrNull()?.let { "$it уже в списке" },
    "Если судья ведёт игру в VelviLin, текстовая трансляция появится по ссылке после начала.",
    "${if (registrationEnabled) "Записаться в игру" else "Следить за игрой"} в VelviLin:",
    "https://games-host.example/games/$id",
).joinToString("\n")
