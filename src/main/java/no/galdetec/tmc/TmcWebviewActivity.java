/*
 * Hosts the app's webview tabs and points them at the web host stored under the "web-host" default
 * preference, falling back to PROD_SERVER_ADDRESS when none is set. While started, it listens for
 * the app's notification-dialog broadcast and shows that broadcast's title and body extras in an
 * alert dialog.
 */
package no.galdetec.tmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import no.galdetec.tmc.fcm.FcmHandler;
import no.galdetec.tmc.lib.TmcWebviewBaseActivity;

/**
 * The webview activity of the app, talking to the web host held by the "web-host" setting.
 */
public class TmcWebviewActivity extends TmcWebviewBaseActivity {

    public static final String KEY_WEB_HOST = "web-host";

    /**
     * Registered only between onStart and onStop, so a pushed message appears as a dialog only
     * while this activity is visible.
     */
    private final BroadcastReceiver notificationDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(TmcWebviewActivity.this)
                    .setTitle(intent.getStringExtra("title"))
                    .setMessage(intent.getStringExtra("body"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    /**
     * Reads the preference on every call, so a changed setting applies the next time any caller
     * asks for the host.
     */
    private static Uri webHost(Context context) {
        return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_WEB_HOST, PROD_SERVER_ADDRESS.toString()));
    }

    /**
     * Static form for callers without an activity; it reads the same preference through the
     * application instance.
     */
    public static Uri getWebHostGCM() {
        return webHost(TmcApplication.getInstance());
    }

    @Override
    public Uri getWebHost() {
        return webHost(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Statics.resolveAndSetScreenOrientation(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only senders inside the
        // app, such as FcmHandler, reach the dialog.
        ContextCompat.registerReceiver(this, notificationDialogReceiver,
                new IntentFilter(FcmHandler.SEND_NOTIFICATION_DIALOG), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart: each start registers once and each stop removes
        // it before the base class stops.
        unregisterReceiver(notificationDialogReceiver);
        super.onStop();
    }
}
