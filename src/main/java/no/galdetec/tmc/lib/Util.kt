package no.galdetec.tmc.lib

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.text.Normalizer

object Util {
    @JvmStatic
    fun intentUri(intent: Intent?): Uri? {
        val action = intent?.action
        return if (action != null && (action == Intent.ACTION_VIEW || action == Intent.ACTION_MAIN)) {
            intent.data
        } else {
            null
        }
    }

    @JvmStatic
    fun webHostFromUri(intentUrl: Uri?): Uri? {
        val port =
            if (intentUrl == null)
                return null
            else if (intentUrl.port > 0)
                intentUrl.port.toString(10).let {":$it"}
            else
                ""
        return Uri.parse(intentUrl.scheme +"://"+ intentUrl.host + port)
    }

    @JvmStatic
    fun customUserAgent(baseUserAgent: String, deviceToken: String?): String {
        val device = if (deviceToken != null) " Devtok, $deviceToken" else ""
        return "$baseUserAgent Tmc/1.19.9 (Android$device)"
    }

    /**
     * Returns an ASCII-only normalized string to be used as filename, falling back to a default
     * name when the result is blank.
     */
    @JvmStatic
    fun getNormalizedAsciiOnlyNonBlankFileName(input: String): String {
        return getNormalizedAsciiOnlyString(input).ifBlank {
            "Android_file"
        }
    }

    @JvmStatic
    fun getNormalizedAsciiOnlyString(input: String): String {
        val nfkdNormalizedString = Normalizer.normalize(input, Normalizer.Form.NFKD)
        val hasOnlyAsciiCharacters = "\\A\\p{ASCII}*\\z".toRegex().matches(nfkdNormalizedString)
        if (!hasOnlyAsciiCharacters) {
            // Drop non-ascii characters
            return nfkdNormalizedString.toCharArray()
                .fold("", { acc, next -> if (next.code < 128) acc + next else acc })
        }

        return nfkdNormalizedString
    }

    fun retryableHttpError(code: Int) = when(code) {
        HttpURLConnection.HTTP_INTERNAL_ERROR,
        HttpURLConnection.HTTP_UNAVAILABLE,
        // The 429 status code indicates that the user has sent too many requests in a given amount of
        // time ("rate limiting").
        429,
        HttpURLConnection.HTTP_BAD_GATEWAY,
        HttpURLConnection.HTTP_GATEWAY_TIMEOUT-> true
        else -> false
    }
}
