/*
 * Holds a sharing display name and an optional Base64 picture, and converts them to and from JSON.
 * Both toJson and fromJson run validated, so any profile crossing JSON is trimmed and checked. A
 * violation makes require throw IllegalArgumentException.
 */
package com.collections.mobile.data

import org.json.JSONObject
import java.util.Base64

data class SharingProfile(
    val name: String = "",
    val pictureBase64: String? = null,
) {
    /**
     * The name is trimmed before the length check, and any ISO control character, such as a
     * newline, is rejected.
     */
    internal fun validated(): SharingProfile {
        val trimmedName = name.trim()
        require(trimmedName.length <= MAX_NAME_LENGTH && trimmedName.none(Char::isISOControl)) {
            "Use a profile name of up to $MAX_NAME_LENGTH characters without line breaks."
        }
        val stored = pictureBase64
        // ((65536 + 2) / 3) * 4 = 87384 characters is the longest standard Base64 for 64 KiB. The
        // decoded size must then be 1 to 65536 bytes, so an empty string fails. Invalid Base64
        // makes decode throw IllegalArgumentException as well.
        if (stored != null) {
            // The encoded length is checked before decoding.
            require(
                stored.length <= ((MAX_PICTURE_BYTES + 2) / 3) * 4 &&
                    Base64.getDecoder().decode(stored).size in 1..MAX_PICTURE_BYTES
            ) {
                "The profile picture is too large or invalid."
            }
        }
        return copy(name = trimmedName)
    }

    internal fun toJson(): JSONObject {
        val profile = validated()
        return JSONObject()
            .put("name", profile.name)
            .put("pictureBase64", profile.pictureBase64)
    }

    companion object {
        const val MAX_NAME_LENGTH = 60
        const val MAX_PICTURE_BYTES = 64 * 1024

        /**
         * takeIf gives a null picture when the key is absent or holds JSON null.
         */
        internal fun fromJson(json: JSONObject) = SharingProfile(
            name = json.getString("name"),
            pictureBase64 = json.optString("pictureBase64").takeIf { json.has("pictureBase64") && !json.isNull("pictureBase64") },
        ).validated()
    }
}
