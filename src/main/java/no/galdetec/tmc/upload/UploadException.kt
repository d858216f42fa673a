/*
 * Upload failure that can carry an HTTP status and the response's message, built either directly
 * or through httpError.
 */
package no.galdetec.tmc.upload

class UploadException(message: String, parent: Exception? = null) :
    Exception(message, parent) {
    var httpStatusCode: Int = 0 // 0: not HTTP error, > 0: http error
    var httpErrorMsg: String? = null // Error message from HTTP response, if any

    companion object {
        fun httpError(message: String, httpStatusCode: Int, httpErrorMsg: String?): UploadException {
            var errorMessage = message

            // Example: httpError("Upload failed", 404, "Not found") gives "Upload failed (404):
            // Not found", while status 0 with a null message leaves the text unchanged.
            if (httpStatusCode > 0) {
                errorMessage += " ($httpStatusCode): "
            }
            if (httpErrorMsg != null) {
                errorMessage += httpErrorMsg
            }
            val exp = UploadException(errorMessage)
            exp.httpStatusCode = httpStatusCode
            exp.httpErrorMsg = httpErrorMsg
            return exp
        }
    }
}
