/*
 * Retrofit API for uploads: relative paths resolve against the base URL given to createClient,
 * while methods taking @Url send to a full address instead.
 */
package no.galdetec.tmc.upload

import okhttp3.Headers
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Url

interface UploadService {

    @Multipart
    @POST("tmc/travelexpense/receipt-upload.php")
    fun uploadTravelReceipt(@Part("head-id") headId: Int, @Part part: MultipartBody.Part): Call<Void>

    /**
     * Posts to the signed URL with the supplied headers and returns the raw body unparsed.
     */
    @POST
    fun getResumableUploadUrl(@Url signedUrl: String, @HeaderMap headers: Headers): Call<ResponseBody>

    @POST("m/app-api/upload-device-token.php")
    suspend fun uploadDeviceToken(@Body deviceToken: DeviceToken): Response<Void>

    @POST("m/init-image-upload.php")
    fun getSignedUrl(@Body uploadMetadata: UploadMetadata): Call<SignedUrlResponse>

    /**
     * Sends the file body with PUT to the upload location, passing Content-Length as text.
     */
    @PUT
    fun performResumableUpload(@Body body: RequestBody, @Url uploadLocation: String, @Header("Content-Length") contentLength: String): Call<Void>
}
