/*
 * OkHttp interceptor that sets each request's User-Agent to the system http.agent value followed
 * by the given suffix.
 */
package no.galdetec.tmc.upload

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val agent = System.getProperty("http.agent") + userAgent
        // header() replaces any existing User-Agent instead of adding a second one.
        val requestWithUserAgent = request.newBuilder()
                .header("User-Agent", agent)
                .build()
        return chain.proceed(requestWithUserAgent)
    }
}
