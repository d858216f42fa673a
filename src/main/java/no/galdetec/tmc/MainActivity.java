package no.galdetec.tmc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import no.galdetec.tmc.tabs.WebviewFallback;

/**
 * Entry activity with no UI of its own. It hands the resolved address to the webview helper and
 * subscribes to push messages.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept invisible because the content is shown by the webview helper, not by this activity.
        setVisible(false);

        openWebview();

        FirebaseMessaging.getInstance().subscribeToTopic("global");

    }

    /**
     * Resolves uri from the intent. If nothing appliable is found returns null.
     * */
    private Uri intentUri() {
        String action;

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        // A launcher start is MAIN with no data, so this returns null and the default address is
        // used.
        if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_MAIN))) {
            return intent.getData();
        }

        return null;
    }

    /**
     * Gives default Uri for the web app.
     */
    private Uri defaultUri() {

        return Uri.parse("https://webapp.example/m/");
    }

    /**
     * Tries to resolve Uri of the link it was called with. If it is null returns the default Uri for the whole app.
     */
    private Uri resolveUri() {
        Uri data = this.intentUri();
        if (data == null) {
            data = this.defaultUri();
        }
        return data;
    }

    private void openWebview() {
        WebviewFallback webviewFallback = new WebviewFallback();
        webviewFallback.openUri(this, this.resolveUri());
    }

}
