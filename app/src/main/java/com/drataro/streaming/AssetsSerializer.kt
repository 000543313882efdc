/*
 * Converts a JSON object of named assets to and from Map<String, Asset>: decoding uses the active
 * decoder's Json instance, while encoding uses the drataroJson instance.
 */
package com.drataro.streaming

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

// Custom serializer so a non-object `assets` value deserializes to {} instead of failing;
// entries that are not objects are skipped.
object AssetsSerializer : KSerializer<Map<String, Asset>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("DrataroAssets")
    override fun deserialize(decoder: Decoder): Map<String, Asset> {
        // The cast limits this serializer to Json formats; any other decoder throws
        // ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        val obj = element as? JsonObject ?: return emptyMap()
        return obj.mapNotNull { (name, value) ->
            if (value is JsonObject) {
                // Entries decode with the caller's Json configuration, so its settings apply to
                // every asset.
                name to decoder.json.decodeFromJsonElement(Asset.serializer(), value)
            } else null
        }.toMap()
    }
    /**
     * Values are encoded one by one into a single JSON object keyed by asset name.
     */
    override fun serialize(encoder: Encoder, value: Map<String, Asset>) =
        (encoder as JsonEncoder).encodeJsonElement(JsonObject(value.mapValues { drataroJson.encodeToJsonElement(Asset.serializer(), it.value) }))
}
