/*
 * Response from getSignedUrl: the signed URL plus the metadata headers that go with it.
 */
package no.galdetec.tmc.upload

data class SignedUrlResponse(
        var signedUrl: String,
        var metaHeaders: MetaHeaders
)
