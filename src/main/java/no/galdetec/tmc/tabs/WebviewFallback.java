package no.galdetec.tmc.tabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import no.galdetec.tmc.TmcWebviewActivity;

/**
 * Opens the address in the app's own webview activity, which shows it in a tab.
 */
public class WebviewFallback {

    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, TmcWebviewActivity.class);
        activity.startActivity(intent);
        // The caller has no UI of its own, so it is not kept behind the webview.
        activity.finish();
    }
}
