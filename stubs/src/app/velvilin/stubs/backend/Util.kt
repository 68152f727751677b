/*
 * Stand-in for the app's backend, which is not part of this project: JSON, id, time and image
 * helpers shared by the stand-in's handlers.
 */
package app.velvilin.stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A JSON object from pairs; values go through [j]. Null values are left out (the app's org.json
 * optString would read a JSON null as the text "null"); pass JsonNull to send an explicit null.
 */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs.filter { it.second != null }.map { it.first to j(it.second) }.toTypedArray()))

fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Double -> JsonPrimitive(Math.round(value * 100) / 100.0)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Instant -> JsonPrimitive(iso(value))
    is Iterable<*> -> JsonArray(value.map(::j))
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to j(it.value) })
    else -> JsonPrimitive(value.toString())
}

fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.i(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
fun JsonObject.o(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.a(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()
fun JsonObject.objs(key: String): List<JsonObject> = a(key).filterIsInstance<JsonObject>()
fun JsonObject.strs(key: String): List<String> = a(key).mapNotNull { (it as? JsonPrimitive)?.content }
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.associate { it.first to j(it.second) })

/** Stable UUID (version 3) for a seed key, so the seed can use short readable keys. */
fun uid(key: String): String = UUID.nameUUIDFromBytes("velvilin-stub:$key".toByteArray()).toString()
fun newId(): String = UUID.randomUUID().toString()

val MOSCOW: ZoneId = ZoneId.of("Europe/Moscow")
fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
fun isoMillis(instant: Instant): String = instant.truncatedTo(ChronoUnit.MILLIS).toString().let { if ('.' in it) it else it.replace("Z", ".000Z") }

/** "day" days from today at "HH:mm" Moscow time (seed dates are relative, so they never go stale). */
fun seedTime(day: Int, time: String): Instant =
    LocalDate.now(MOSCOW).plusDays(day.toLong()).atTime(LocalTime.parse(time)).atZone(MOSCOW).toInstant()

fun parseInstant(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** A small generated picture (a colour taken from the path) for media the stand-in hands out. */
fun pictureBytes(seed: String, format: String, size: Int = 64): ByteArray {
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    val hue = (seed.hashCode() and 0xffff) / 65535f
    for (y in 0 until size) for (x in 0 until size) {
        image.setRGB(x, y, Color.HSBtoRGB(hue, 0.55f, 0.45f + 0.4f * (x + y) / (2f * size)))
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
}

fun fmt(value: Double): String = if (value == Math.floor(value)) value.toInt().toString() else String.format(java.util.Locale.US, "%.2f", value).trimEnd('0')
