/*
 * Vibrates the device as a speech warning and decides in which game phases the warning may fire.
 * The vibrator is looked up on every call, through VibratorManager on API 31 and later and through
 * the legacy service before that. If no vibrator is found, emit and cancel do nothing.
 */
package app.velvilin.android.game

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase

/** Emits Judge speech warnings through Android's platform vibrator. */
internal class AndroidJudgeSpeechWarning(private val context: Context) {
    /** Stops an in-progress vibration. */
    fun cancel() {
        vibrator()?.cancel()
    }

    /** Emits a single 1.2 second vibration. */
    fun emit() {
        val vibrator = vibrator() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // VibrationEffect exists from API 26, and older devices use the deprecated millisecond
            // overload with the same 1200 ms length.
            vibrator.vibrate(VibrationEffect.createOneShot(1_200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(1_200)
        }
    }

    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    companion object {
        /** Whether the speech warning may fire in the game's current phase. */
        fun policyAllows(game: SportsMafiaGameSnapshot): Boolean =
            when (game.currentPhase) {
                SportsMafiaPhase.DayDiscussion,
                SportsMafiaPhase.MafiaTalk -> true

                SportsMafiaPhase.ProtocolPhase ->
                    game.speechDuration >= 60.0

                SportsMafiaPhase.Voting -> {
                    val nominees = game.splitSpeechNomineeIds
                    // In voting, the warning needs split-speech nominees and a selected speaker.
                    // For example, null or empty nominees give false.
                    !nominees.isNullOrEmpty() && game.selectedSpeakerId != null
                }

                else -> false
            }
    }
}
