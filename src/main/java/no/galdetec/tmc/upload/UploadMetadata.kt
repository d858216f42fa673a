/*
 * Request body for getSignedUrl describing the image; by default it is a JPEG named
 * Android_upload.jpg with zero ids and size.
 */
package no.galdetec.tmc.upload

import com.squareup.moshi.Json

data class UploadMetadata(
        var filename: String = "Android_upload.jpg",
        @Json(name = "content-type") var contentType: String = "image/jpeg",
        var projectid: Int = 0,
        var description: String = "",
        var size: Int = 0,
        @Json(name = "deviation-formid") var formid: Int = 0,
        var maskinid: Int = 0
)
