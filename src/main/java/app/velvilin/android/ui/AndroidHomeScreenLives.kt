package app.velvilin.android.ui

import androidx.compose.runtime.MutableState
import app.velvilin.android.network.AndroidLiveGame

/** Сохраняет полученный список живых игр в состояние главного экрана. */
internal fun androidHomeScreenLives(
    lives: MutableState<List<AndroidLiveGame>>,
): suspend (List<AndroidLiveGame>, String) -> Unit = { list, _ ->
    lives.value = list
}
