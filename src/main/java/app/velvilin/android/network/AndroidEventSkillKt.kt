/*
 * Picks the event's skill card: table strength when it is known, otherwise a message based on
 * sign-up size, or null when there are no sign-ups.
 */
package app.velvilin.android.network

internal fun AndroidUpcomingEvent.skillInsight(): AndroidSkillInsight? {
    val race = tableStrength
    if (race != null) return AndroidSkillInsight(race.title, race.title, race.insightLine())
    if (going.isEmpty() && registrationCount <= 0) return null
    // Both counts must be below five, so 3 registrations with 6 going gives the full-roster card.
    if (registrationCount < 5 && going.size < 5) return AndroidSkillInsight(
        "Игроки собираются",
        "Игра набирает людей",
        "Есть первые ники, но без публичных счётчиков и давления.",
    )
    return AndroidSkillInsight(
        "Состав собран",
        "Игроки уже в списке",
        "Сила стола появится после игры, когда найдём рейтинги фактического состава.",
    )
}
