/*
 * Uploads picked image files to the web host from a started foreground service. Callers build the
 * start intent with the companion's factory methods, which check the image list and ids and store
 * them as extras. onStartCommand then runs upload on an IO coroutine. Travel receipts go as one
 * multipart post each. Project and deviation images each take three requests: a signed URL with
 * metadata, a resumable session whose Location header comes back, and the file body sent to that
 * location. Success or the first failure is posted as a second notification, and the service then
 * stops that start id.
 */
package no.galdetec.tmc.lib

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import no.galdetec.tmc.R
import no.galdetec.tmc.upload.MetaHeaders
import no.galdetec.tmc.upload.UploadErrorActivity
import no.galdetec.tmc.upload.UploadException
import no.galdetec.tmc.upload.UploadMetadata
import no.galdetec.tmc.upload.UploadUtils

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.Response

import timber.log.Timber

import java.io.File

/**
 * Foreground service that sends picked images to the web host: project and deviation images by a
 * signed, resumable upload, travel receipts as a multipart post. A failure leaves a notification
 * that opens UploadErrorActivity with the error message.
 */
class ImageUploadService : Service() {

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = NotificationManagerCompat.from(this)
        // The channel is created before startForeground, which posts its notification on this
        // channel.
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.tmc_upload_notif_title)).build()
        )
        // The progress notification keeps the service in the foreground during the upload; the
        // result uses a separate id, so it is not the foreground notification.
        startForeground(PROGRESS_NOTIFICATION_ID, notification(R.string.tmc_upload_notif_title).build())
        // The upload runs off the main thread, and onStartCommand returns at once.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Any exception from upload lands in the catch below, including a missing extra
                // hit by a !! or an HTTP error raised by orThrow.
                upload(intent!!)
                notifications.notify(RESULT_NOTIFICATION_ID, notification(R.string.tmc_upload_notif_done).build())
            } catch (e: Exception) {
                Timber.e(e, "Image upload failed")
                val errorIntent = Intent(this@ImageUploadService, UploadErrorActivity::class.java)
                    .putExtra("errorMessage", e.message)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 0 with FLAG_UPDATE_CURRENT means a later failure replaces the
                // extras of the earlier pending intent, so the notification opens the latest
                // message.
                val pendingIntent = PendingIntent.getActivity(this@ImageUploadService, 0, errorIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                notifications.notify(RESULT_NOTIFICATION_ID, notification(R.string.tmc_upload_notif_failed)
                    .setContentText(e.message)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build())
            }
            // stopSelf(startId) stops the service only if no newer start has arrived, so a second
            // upload started meanwhile keeps running.
            stopSelf(startId)
        }
        // If the process is killed, the system does not restart the service for this upload.
        return START_NOT_STICKY
    }

    /**
     * Returns the builder, not a built notification, so callers can add text and an intent before
     * build.
     */
    private fun notification(titleId: Int) = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.tmc_notif_logo)
        .setContentTitle(getString(titleId))

    /**
     * Images are sent one after another. The first failing image throws, and the rest of the list
     * is not sent.
     */
    private fun upload(intent: Intent) {
        // The host comes from the intent, as uploadIntent stored it, not from the preference.
        val client = UploadUtils.createClient(intent.getStringExtra(KEY_WEB_HOST)!!, this)
        for (image in intent.getParcelableArrayListExtra<UploadFileRef>(KEY_IMAGES)!!) {
            val file = File(image.path)
            val body = file.asRequestBody(image.mimetype.toMediaType())
            // The name sent to the server is the one Util derives from the file name; the file
            // itself is still read from its path.
            val fileName = Util.getNormalizedAsciiOnlyNonBlankFileName(file.name)
            // Receipts skip the signed flow. KEY_HEAD_ID was checked to be non-negative when the
            // intent was built, so -1 appears only for an intent made some other way.
            if (intent.action == ACTION_TRAVEL_RECEIPT) {
                client.uploadTravelReceipt(intent.getIntExtra(KEY_HEAD_ID, -1),
                    MultipartBody.Part.createFormData("file", fileName, body)).execute().orThrow()
                continue
            }
            // formid defaults to 0 for project images, whose intents carry no form number.
            val metadata = UploadMetadata(
                filename = fileName,
                contentType = image.mimetype,
                projectid = intent.getIntExtra(KEY_PROJECT_NUM, -1),
                size = file.length().toInt(),
                formid = intent.getIntExtra(KEY_FORM_NUM, 0)
            )
            // Step one: the server answers with a signed URL and the meta headers to send with it.
            val signed = client.getSignedUrl(metadata).execute().orThrow().body()!!
            // Step two opens the resumable session. Its Location header is where the bytes go, and
            // if it is absent the upload aborts with UploadException.
            val location = client.getResumableUploadUrl(signed.signedUrl, resumableHeaders(signed.metaHeaders))
                .execute().orThrow().headers()["Location"]
                ?: throw UploadException(getString(R.string.tmc_upload_notif_missing_info))
            // Step three sends the whole file in one request, with its length in bytes given as a
            // string.
            client.performResumableUpload(body, location, file.length().toString()).execute().orThrow()
        }
    }

    /**
     * Turns any response outside the 2xx range into an UploadException carrying the code and error
     * body. This lets callers read the body or headers knowing the request succeeded.
     */
    private fun <T> Response<T>.orThrow(): Response<T> {
        if (!isSuccessful) {
            throw UploadException.httpError(getString(R.string.tmc_upload_notif_failed), code(), errorBody()?.string())
        }
        return this
    }

    companion object {
        private const val CHANNEL_ID = "tmc_upload"
        private const val PROGRESS_NOTIFICATION_ID = 1
        private const val RESULT_NOTIFICATION_ID = 2
        private const val ACTION_PROJECT_IMAGE = "no.galdetec.tmc.upload.PROJECT_IMAGE"
        private const val ACTION_DEVIATION_IMAGE = "no.galdetec.tmc.upload.DEVIATION_IMAGE"
        private const val ACTION_TRAVEL_RECEIPT = "no.galdetec.tmc.upload.TRAVEL_RECEIPT"
        private const val KEY_IMAGES = "images"
        private const val KEY_WEB_HOST = "webHost"
        private const val KEY_PROJECT_NUM = "projectNum"
        private const val KEY_FORM_NUM = "formNum"
        private const val KEY_HEAD_ID = "headId"

        /**
         * Starts with x-goog-resumable: start, then adds one header for each value in each meta
         * list. A null list adds nothing, and a list of two ids gives two headers of the same
         * name, for example x-goog-meta-image-id: 5 and x-goog-meta-image-id: 6.
         */
        private fun resumableHeaders(meta: MetaHeaders): Headers {
            val headers = Headers.Builder().add("x-goog-resumable", "start")
            listOf(
                "x-goog-meta-image-id" to meta.imageId,
                "x-goog-meta-filename" to meta.fileName,
                "x-goog-meta-project-id" to meta.projectId,
                "x-goog-meta-user-id" to meta.userId,
                "x-goog-meta-dbname" to meta.dbName,
                "x-goog-meta-bucket" to meta.bucket
            ).forEach { (name, values) -> values?.forEach { headers.add(name, it.toString()) } }
            return headers.build()
        }

        private fun uploadIntent(context: Context, action: String, images: ArrayList<UploadFileRef>?, webHost: Uri): Intent {
            // Throws IllegalArgumentException for a null or empty list, so no service start is
            // built without images.
            require(!images.isNullOrEmpty()) { "No images to upload" }
            return Intent(action, null, context, ImageUploadService::class.java)
                .putParcelableArrayListExtra(KEY_IMAGES, images)
                .putExtra(KEY_WEB_HOST, webHost.toString())
        }

        private fun requireId(name: String, id: Int): Int {
            // Zero is accepted and only negatives throw, with a message such as "Missing project".
            require(id >= 0) { "Missing $name" }
            return id
        }

        @JvmStatic
        fun startProjectImageUploadIntent(context: Context, images: ArrayList<UploadFileRef>?, projectNum: Int, webHost: Uri): Intent =
            uploadIntent(context, ACTION_PROJECT_IMAGE, images, webHost)
                .putExtra(KEY_PROJECT_NUM, requireId("project", projectNum))

        @JvmStatic
        fun startDeviationImageUploadIntent(context: Context, images: ArrayList<UploadFileRef>?, projectNum: Int, formNum: Int, webHost: Uri): Intent =
            uploadIntent(context, ACTION_DEVIATION_IMAGE, images, webHost)
                .putExtra(KEY_PROJECT_NUM, requireId("project", projectNum))
                .putExtra(KEY_FORM_NUM, requireId("form", formNum))

        @JvmStatic
        fun startTravelReceiptImageUploadIntent(context: Context, images: ArrayList<UploadFileRef>?, headId: Int, webHost: Uri): Intent =
            uploadIntent(context, ACTION_TRAVEL_RECEIPT, images, webHost)
                .putExtra(KEY_HEAD_ID, requireId("travel head", headId))
    }
}
