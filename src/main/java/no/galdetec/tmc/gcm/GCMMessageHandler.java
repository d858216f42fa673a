/*
 * Turns an incoming push message into a system notification. onMessageReceived takes the silent
 * and tilsett values from the payload and passes them to receiveMessage. receiveMessage waits,
 * then fetches the message text from the web host using the WebView's cookies, and retries with
 * doubling delays when that fails. A notification appears only when silent is "1" and the server's
 * User header equals tilsett.
 */
package no.galdetec.tmc.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.net.URL;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import no.galdetec.tmc.R;
import no.galdetec.tmc.TmcWebviewActivity;
import no.galdetec.tmc.logging.LogSetting;

public class GCMMessageHandler extends GcmListenerService {

    public static final String TAG = "tmc_gcmservice";
    /**
     * Wait in milliseconds before the first attempt; each retry doubles it.
     */
    private static final int INITIAL_DELAY = 1000;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String silent = data.getString("silent");
        String tilsett = data.getString("tilsett");
        receiveMessage(tilsett, silent, INITIAL_DELAY);
    }

    private void receiveMessage(String tilsett, String silent, Integer delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restoring the flag makes any later sleep in a retry throw at once. So an
            // interruption during the first wait still allows one attempt, and an interruption
            // during a retry wait ends the chain.
            Thread.currentThread().interrupt();
            if (delay > INITIAL_DELAY) {
                return;
            }
        }
        // Any exception counts as a failure and is retried, including a tilsett that is not a
        // number.
        try {
            createNotificationMessage(tilsett, silent);
        } catch (Exception e) {
            // Delays go 1000, 2000, 4000, 8000, 16000, 32000, which allows six attempts in all; a
            // failure after the 32000 ms wait stops.
            if (delay < 32000) {
                if (LogSetting.isWarn())
                    Log.w(TAG, "Gcm message request failed. Will try again after " + (delay * 2) + " milliseconds", e);
                receiveMessage(tilsett, silent, delay * 2);
            } else {
                if (LogSetting.isWarn())
                    Log.w(TAG, e + "Gcm message request failed. Will not try again");
            }
        }
    }

    private void createNotificationMessage(String tilsett, String silent) throws IOException {

        Uri webHostGCM = TmcWebviewActivity.getWebHostGCM();
        // For example, tilsett "42" gives host + "/m/appcontroller.php?tilsett=42".
        URL url = new URL(webHostGCM + "/m/appcontroller.php?tilsett=" + Integer.parseInt(tilsett));

        String cookie = null;

        CookieManager cookieMan = CookieManager.getInstance();

        if (cookieMan != null) {
            // Taking the cookies that the WebView holds for this URL lets the request share the
            // web session.
            cookie = cookieMan.getCookie(url.toString());
        }

        URLConnection conn = url.openConnection();
        conn.setRequestProperty("Cookie", cookie);

        // Reading the first header opens the connection and sends the request.
        String message = conn.getHeaderField("Message");
        String userID = conn.getHeaderField("User");
        ((HttpURLConnection) conn).disconnect();

        if (silent.equals("1") && userID.equals(tilsett)) {
            createNotification(0, "TMC", message);
        }
    }

    private void createNotification(int nId, String title, String message) {
        Intent intent = new Intent(this, TmcWebviewActivity.class);
        // CLEAR_TOP brings an existing TmcWebviewActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.tmc_notif_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each new notification replaces the previous one.
        notificationManager.notify(nId, notificationBuilder.build());
    }

}
