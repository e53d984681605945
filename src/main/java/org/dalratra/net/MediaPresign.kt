package org.dalratra.net

import org.json.JSONObject

/**
 * maxBytes is null when the payload gives no positive size limit.
 */
data class MediaPresign(
    val uploadUrl: String,
    val publicUrl: String,
    val objectKey: String,
    val storagePool: Int,
    val maxBytes: Long?,
) {
    companion object {
        fun parse(obj: JSONObject): MediaPresign {
            // The fields may be wrapped in a "presign" object or sit at the top level.
            val source = obj.optJSONObject("presign") ?: obj
            // Each field is read under its camelCase key or the snake_case alternative listed
            // beside it.
            return MediaPresign(
                uploadUrl = source.text("uploadUrl", "upload_url"),
                publicUrl = source.text("publicUrl", "public_url"),
                objectKey = source.text("objectKey", "object_key"),
                storagePool = source.int("storagePool", "storage_pool"),
                // A non-positive limit means no limit.
                maxBytes = source.long("maxBytes", "max_bytes").takeIf { it > 0 },
            )
        }
    }
}
