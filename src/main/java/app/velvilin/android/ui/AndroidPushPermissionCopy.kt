/*
 * Builds the copy for the Android push-permission prompt: a message, a subtitle saying where the
 * player was found, and a fixed list of benefit rows. The message and subtitle trim the nullable
 * fields of AndroidNotificationPrompt and fall back to fixed Russian text when those fields are
 * blank.
 */
package app.velvilin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Verified

import app.velvilin.android.push.AndroidNotificationPrompt

/**
 * Trimming runs before the emptiness check, so a whitespace-only message also gets the default
 * text.
 */
fun defaultPushPrompt(prompt: AndroidNotificationPrompt): String =
    prompt.message?.trim().orEmpty().ifEmpty {
        "Мы будем присылать только полезные игровые события: открытая запись, мало мест, переносы, текстовые трансляции и важные изменения по играм."
    }

fun androidPushSubtitle(prompt: AndroidNotificationPrompt): String {
    val club = prompt.clubName?.trim().orEmpty()
    val city = prompt.city?.trim().orEmpty()
    // A city alone is not enough: a club "X" with a blank city gives "X", but a city without a
    // club gives null and the generic line.
    val location = when {
        club.isNotEmpty() && city.isNotEmpty() -> "$club, $city"
        club.isNotEmpty() -> club
        else -> null
    }
    return if (location == null) {
        "Мы нашли твой профиль в подключенном игровом городе."
    } else {
        "$location: мы нашли тебя среди игроков подключенного клуба."
    }
}

/**
 * Each entry pairs an icon with a caption.
 */
val androidPushBenefits: List<AndroidPushBenefit> = listOf(
    AndroidPushBenefit(Icons.Filled.Verified, "Без рекламы и спама"),
    AndroidPushBenefit(Icons.Filled.TouchApp, "Только когда есть что сделать после нажатия"),
    AndroidPushBenefit(Icons.Filled.NightsStay, "Если в городе нет подключенных игр — молчим"),
)
