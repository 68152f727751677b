/*
 * Holds an immutable judge countdown with main time followed by granted extra time, where every
 * change returns a new copy. advance spends main seconds first, then extra, and records a one-time
 * warning when the total drops into the last ten seconds. restoredAt replays the time elapsed
 * since a saved elapsed-clock reading. checkpoint and restore round-trip the state through an
 * eight-int array, and restore returns null for malformed input.
 */
package app.velvilin.android.game

data class AndroidJudgeTimerState(
  val mainRemaining: Int = 0,
  val extraRemaining: Int = 0,
  val extraGranted: Int = 0,
  val speech: Boolean = false,
  val paused: Boolean = false,
  val warningArmed: Boolean = false,
  val warningEmitted: Boolean = false
) {
  val remainingSeconds: Int
    get() = mainRemaining + extraRemaining

  val stage: AndroidJudgeTimerStage
    get() = when {
      mainRemaining > 0 -> AndroidJudgeTimerStage.Main
      extraRemaining > 0 -> AndroidJudgeTimerStage.Extra
      else -> AndroidJudgeTimerStage.Finished
    }

  /**
   * Shows main time while any remains, then switches to the extra balance.
   */
  val displaySeconds: Int
    get() = if (mainRemaining > 0) mainRemaining else extraRemaining

  val lastTenSeconds: Boolean
    get() = speech && displaySeconds in 1..10

  val statusText: String
    get() = when {
      // Extra is tested before lastTenSeconds, so the last ten seconds of extra time get their own
      // text.
      stage == AndroidJudgeTimerStage.Extra && lastTenSeconds -> "Доп. · 10 с"
      stage == AndroidJudgeTimerStage.Extra -> "Доп. +$extraGranted с"
      lastTenSeconds -> "Последние 10 с"
      extraRemaining > 0 -> "Далее +$extraRemaining с"
      paused -> "Пауза"
      else -> ""
    }

  val accessibilityStatus: String
    get() = listOfNotNull(
      when {
        stage == AndroidJudgeTimerStage.Extra ->
          "Дополнительное время, $extraGranted секунд"
        lastTenSeconds -> "Последние 10 секунд основного времени"
        extraRemaining > 0 ->
          "После основного времени — дополнительные $extraRemaining секунд"
        else -> null
      },
      "Последние 10 секунд дополнительного времени"
        .takeIf { lastTenSeconds && stage == AndroidJudgeTimerStage.Extra },
      "Пауза".takeIf { paused }
    ).joinToString(". ")

  /**
   * Due only once per run, while running, with 1 to 10 total seconds left.
   */
  val warningDue: Boolean
    get() = warningArmed && !warningEmitted && !paused && remainingSeconds in 1..10

  fun addExtra(seconds: Int): AndroidJudgeTimerState =
    if (seconds <= 0) {
      this
    } else {
      copy(
        extraRemaining = extraRemaining + seconds,
        extraGranted = extraGranted + seconds
      )
    }

  fun withPause(value: Boolean): AndroidJudgeTimerState = copy(paused = value)

  fun restoredAt(savedElapsedMs: Long, nowElapsedMs: Long): AndroidJudgeTimerState {
    // Nothing is replayed when paused, with no saved reading, or if the clock reads earlier than
    // the saved value.
    if (paused || savedElapsedMs <= 0L || nowElapsedMs < savedElapsedMs) return this
    val elapsedSeconds = ((nowElapsedMs - savedElapsedMs) / 1_000L)
      .coerceAtMost(Int.MAX_VALUE.toLong())
      .toInt()
    // Keeps the prior warningEmitted, so a threshold crossed during the gap leaves warningDue true
    // and the warning can still be raised.
    return advance(elapsedSeconds).copy(warningEmitted = warningEmitted)
  }

  fun advance(seconds: Int): AndroidJudgeTimerState {
    if (paused || seconds <= 0 || remainingSeconds == 0) return this
    // Example: main 5, extra 20, advance 8 gives consumed 8, mainAfter 0, mainConsumed 3,
    // extraAfter 17.
    val consumed = seconds.coerceAtMost(remainingSeconds)
    val mainAfter = (mainRemaining - consumed).coerceAtLeast(0)
    val mainConsumed = (consumed - mainRemaining).coerceAtLeast(0)
    val extraAfter = (extraRemaining - mainConsumed).coerceAtLeast(0)
    val remainingAfter = mainAfter + extraAfter
    // warningEmitted becomes true only when this step crosses from above 10 into 1..10; landing on
    // 0 leaves it unchanged.
    return copy(
      mainRemaining = mainAfter,
      extraRemaining = extraAfter,
      warningEmitted = warningEmitted ||
        (warningArmed && remainingSeconds > 10 && remainingAfter in 1..10)
    )
  }

  // Layout: format version, then the seven fields in declaration order (booleans as 0/1).
  fun checkpoint(): IntArray =
    intArrayOf(
      1,
      mainRemaining,
      extraRemaining,
      extraGranted,
      if (speech) 1 else 0,
      if (paused) 1 else 0,
      if (warningArmed) 1 else 0,
      if (warningEmitted) 1 else 0
    )

  companion object {
    // Negative input clamps to 0; the warning is armed only for speech of at least 60 seconds.
    fun start(seconds: Int, speech: Boolean): AndroidJudgeTimerState =
      AndroidJudgeTimerState(
        mainRemaining = seconds.coerceAtLeast(0),
        speech = speech,
        warningArmed = speech && seconds >= 60
      )

    fun restore(values: IntArray?): AndroidJudgeTimerState? {
      if (values == null || values.size != 8 || values[0] != 1) return null
      if (values.slice(1..3).any { it < 0 }) return null
      // Remaining extra can never exceed the total extra granted.
      if (values[2] > values[3]) return null
      if (values.slice(4..7).any { it !in 0..1 }) return null
      // remainingSeconds adds the two counts as Int, so their sum must not overflow.
      if (values[1].toLong() + values[2].toLong() > Int.MAX_VALUE.toLong()) return null
      return AndroidJudgeTimerState(
        mainRemaining = values[1],
        extraRemaining = values[2],
        extraGranted = values[3],
        speech = values[4] == 1,
        paused = values[5] == 1,
        warningArmed = values[6] == 1,
        warningEmitted = values[7] == 1
      )
    }
  }
}
