/*
 * Holds the x-goog-meta-* header values returned with a signed URL; each is a list, and is null
 * when the JSON omits that key.
 */
package no.galdetec.tmc.upload

import com.squareup.moshi.Json

data class MetaHeaders(
        @Json(name = "x-goog-meta-image-id") var imageId: List<Int>?,
        @Json(name = "x-goog-meta-filename") var fileName: List<String>?,
        @Json(name = "x-goog-meta-project-id") var projectId: List<Int>?,
        @Json(name = "x-goog-meta-user-id") var userId: List<Int>?,
        @Json(name = "x-goog-meta-dbname") var dbName: List<String>?,
        @Json(name = "x-goog-meta-bucket") var bucket: List<String>?
)
