package app.velvilin.android.network

/** Вечер, который главный экран показывает первым, и его состояние для текущего игрока. */
data class AndroidHomePrimary(
    val event: AndroidUpcomingEvent?,
    /** Записан ли текущий игрок на этот вечер. */
    val registered: Boolean,
    /** В этом вечере сейчас идёт игра. */
    val live: Boolean,
)
