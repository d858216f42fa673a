/*
 * Turns incoming FCM data messages into a broadcast intent and keeps this device's registration
 * token in sync with the app server. onMessageReceived pulls title and body from the data payload
 * and sends them as extras on an intent with action SEND_NOTIFICATION_DIALOG. onNewToken stores
 * the token in default shared preferences under REG_ID, then sendDeviceTokenToServer uploads it on
 * a coroutine to the web host saved in those preferences. The SENT_TOKEN_TO_SERVER flag in the
 * same preferences records the outcome, and isDeviceTokenSentToServer reads it back.
 */
package no.galdetec.tmc.fcm

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.galdetec.tmc.QuickstartPreferences
import no.galdetec.tmc.TmcWebviewActivity
import no.galdetec.tmc.lib.TmcWebviewBaseActivity
import no.galdetec.tmc.lib.Util
import no.galdetec.tmc.upload.DeviceToken
import no.galdetec.tmc.upload.UploadService
import no.galdetec.tmc.upload.UploadUtils
import retrofit2.HttpException
import timber.log.Timber

class FcmHandler : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Missing keys give null, which is put into the intent extras as is.
        val title = remoteMessage.data["title"]
        val body = remoteMessage.data["body"]
        sendNotificationIntent(title, body)
    }

    private fun sendNotificationIntent(title: String?, body: String?) {
        val intent = Intent()
        intent.action = SEND_NOTIFICATION_DIALOG
        intent.putExtra("title", title)
        intent.putExtra("body", body)
        sendBroadcast(intent)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Timber.d("FCM Registration Token: %s", token)

        // Store the token locally and send it to the app server so it can
        // target this application instance.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        sharedPrefs.edit().putString(QuickstartPreferences.REG_ID, token).apply()

        sendDeviceTokenToServer(applicationContext, token)
    }

    companion object {
        const val SEND_NOTIFICATION_DIALOG = "send_notification_dialog"

        @JvmStatic
        fun isDeviceTokenSentToServer(context: Context): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            return sharedPref.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false)
        }

        @JvmStatic
        fun sendDeviceTokenToServer(context: Context, deviceToken: String, retryNumber: Int = 0) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val webHost =
                sharedPref.getString(TmcWebviewActivity.KEY_WEB_HOST, TmcWebviewBaseActivity.PROD_SERVER_ADDRESS.toString())
            val uploadService: UploadService = UploadUtils.createClient(webHost!!, context)
            val token = DeviceToken(deviceToken)
            // The upload runs off the caller's thread, so this method returns before the flag is
            // written.
            GlobalScope.launch {
                try {
                    val response = uploadService.uploadDeviceToken(token)
                    if (response.isSuccessful) {
                        sharedPref.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true)
                            .apply()
                    } else {
                        // A Response return type raises no HttpException by itself.
                        throw HttpException(response)
                    }
                } catch (exception: Exception) {
                    if (exception is HttpException ) {
                        val code = exception.response()?.code()
                        // retryNumber 0 through 4 may retry, so at most five retries follow the
                        // first attempt, six uploads in all.
                        if (code != null && Util.retryableHttpError(code) && retryNumber < 5) {
                            delay(1000)
                            sendDeviceTokenToServer(context, deviceToken, retryNumber + 1)
                            // Returning skips the false flag below, leaving the retry's outcome to
                            // set it.
                            return@launch
                        }
                    }
                    // Non-HTTP failures such as network errors, non-retryable codes and an
                    // exhausted retry count all end here.
                    sharedPref.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply()
                }
            }
        }
    }
}
