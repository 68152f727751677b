/*
 * Converts game snapshots to JSON text and back, one at a time or as a JSON array. Encoding
 * serializes the snapshot to a JSON object and puts a schemaVersion field in front. Decoding
 * validates that field, strips it, and deserializes the rest, and all four public methods share
 * the Json settings below.
 */
package app.velvilin.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object SportsMafiaSnapshotCodec {
    private const val SCHEMA_VERSION_KEY = "schemaVersion"
    const val LEGACY_SCHEMA_VERSION = 1
    const val CURRENT_SCHEMA_VERSION = 2

    /**
     * ignoreUnknownKeys lets decoding skip fields the snapshot class lacks. encodeDefaults and
     * explicitNulls write out default and null properties, so every encoded snapshot carries all
     * its fields.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
        decodeEnumsCaseInsensitive = true
    }

    fun encodeSnapshot(snapshot: SportsMafiaGameSnapshot): String {
        return json.encodeToString(JsonObject.serializer(), versionedElement(snapshot))
    }

    fun decodeSnapshot(value: String): SportsMafiaGameSnapshot {
        return decodeSnapshotElement(json.parseToJsonElement(value))
    }

    fun encodeSnapshotList(snapshots: List<SportsMafiaGameSnapshot>): String {
        val jsonArray = JsonArray(snapshots.map(::versionedElement))
        return json.encodeToString(JsonArray.serializer(), jsonArray)
    }

    fun decodeSnapshotList(value: String): List<SportsMafiaGameSnapshot> {
        // Throws IllegalArgumentException when the text is not a JSON array, and one bad element
        // fails the whole list.
        val jsonArray = json.parseToJsonElement(value).jsonArray
        return jsonArray.map(::decodeSnapshotElement)
    }

    private fun versionedElement(snapshot: SportsMafiaGameSnapshot): JsonObject {
        val snapshotObject = json.encodeToJsonElement(
            SportsMafiaGameSnapshot.serializer(),
            snapshot
        ).jsonObject
        // The version key is inserted before the snapshot fields, so it leads the
        // insertion-ordered map and the output.
        return JsonObject(
            linkedMapOf<String, JsonElement>(
                SCHEMA_VERSION_KEY to JsonPrimitive(CURRENT_SCHEMA_VERSION)
            ).apply { putAll(snapshotObject) }
        )
    }

    private fun decodeSnapshotElement(element: JsonElement): SportsMafiaGameSnapshot {
        val elementObject = element.jsonObject

        val schemaVersion = elementObject[SCHEMA_VERSION_KEY]
        validateSchemaVersion(schemaVersion)

        // Поле версии убирается перед разбором самого снимка.
        val snapshotElement = JsonObject(elementObject - SCHEMA_VERSION_KEY)
        return json.decodeFromJsonElement(SportsMafiaGameSnapshot.serializer(), snapshotElement)
    }

    private fun validateSchemaVersion(element: JsonElement?) {
        val version = when (element) {
            // A missing key counts as version 1, so data stored without it still loads. intOrNull
            // also accepts a quoted "2", while null, other text, arrays and objects are rejected.
            // Both accepted versions then decode through the same serializer.
            null -> LEGACY_SCHEMA_VERSION
            is JsonPrimitive -> element.intOrNull
                ?: throw IllegalArgumentException("Snapshot schemaVersion must be an integer")
            else -> throw IllegalArgumentException("Snapshot schemaVersion must be an integer")
        }
        // Every schema error surfaces as IllegalArgumentException, for example a version of 0 or
        // 3.
        require(version in LEGACY_SCHEMA_VERSION..CURRENT_SCHEMA_VERSION) {
            "Unsupported snapshot schemaVersion: $version"
        }
    }
}
