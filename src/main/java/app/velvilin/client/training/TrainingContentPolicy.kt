/*
 * Pure helpers that build cache keys, classify training sections, tasks and media types, and check
 * whether a response body has the expected JSON shape.
 */
package app.velvilin.client.training

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object TrainingContentPolicy {
    /**
     * Locale and id are length-prefixed, so kind "s", locale "ru", id "a/b" gives "s/2:ru/3:a/b",
     * and a slash inside locale or id cannot move a boundary.
     */
    fun key(kind: String, locale: String, id: String): String = "$kind/${locale.length}:$locale/${id.length}:$id"

    fun premiumSection(id: String): Boolean = id.startsWith("premium-")

    fun premiumTask(relatedIds: List<String>, tags: List<String>): Boolean = relatedIds.any(::premiumSection) || "платная-школа" in tags

    fun visualMedia(type: String): Boolean = type.lowercase() in listOf("image", "video")

    fun referenceMedia(type: String): Boolean = type.lowercase() in listOf("document", "link")

    fun acceptsEnvelope(body: String, field: String): Boolean = runCatching {
        val value = Json.parseToJsonElement(body)
        val object_ = value as? JsonObject ?: return@runCatching false
        // Parse errors are caught by runCatching and give false, as do a non-object body, an
        // "error" key, or a missing or non-array field.
        !object_.containsKey("error") && object_[field] is JsonArray
    }.getOrDefault(false)
}
