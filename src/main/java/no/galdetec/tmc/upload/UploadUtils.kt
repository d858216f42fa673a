/*
 * Builds an UploadService whose OkHttp client logs headers, sets a User-Agent and uses
 * WebviewCookieHandler as its cookie jar, with Moshi mapping JSON to the Kotlin data classes.
 */
package no.galdetec.tmc.upload

import android.content.Context

import androidx.preference.PreferenceManager

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import no.galdetec.tmc.QuickstartPreferences
import no.galdetec.tmc.lib.Util

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object UploadUtils {
    fun createClient(baseUrl: String, context: Context): UploadService {
        val loggingInterceptor = HttpLoggingInterceptor()
        // HEADERS level logs request and response lines and headers, but not bodies.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // This is null when no registration id is stored, and it is passed on to build the
        // User-Agent suffix.
        val regId = preferences.getString(QuickstartPreferences.REG_ID, null)
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(UserAgentInterceptor(Util.customUserAgent("", regId)))
                .cookieJar(WebviewCookieHandler())
                .build()

        // KotlinJsonAdapterFactory lets Moshi use Kotlin constructor defaults and nullability by
        // reflection.
        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
        return retrofit.create(UploadService::class.java)
    }
}
