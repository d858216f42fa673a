/*
 * Robolectric tests for push messages against the test web host. An FCM message shows its title
 * and body in a dialog over an open webview. A new token is stored, then sent to the token
 * endpoint with retries, and the sent flag follows the outcome. A tab also sends an unsent token
 * and carries it in its user agent. A GCM message makes the app ask the server for a message, and
 * a notification appears only when the pushed user matches the logged-in one.
 */
package no.galdetec.tmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import no.galdetec.tmc.fcm.FcmHandler;
import no.galdetec.tmc.gcm.GCMMessageHandler;

public class PushTest extends WebHostTestBase {
    /**
     * The endpoint whose hit count the token tests check.
     */
    private static final String TOKEN_PATH = "/m/app-api/upload-device-token.php";

    private FcmHandler fcm() {
        // Builds and creates a fresh FcmHandler service on each call.
        return Robolectric.buildService(FcmHandler.class).create().get();
    }

    private boolean sent() {
        // Preference flag telling whether the current token reached the server.
        return prefs.getBoolean("sentTokenToServer", false);
    }

    @Test
    public void pushShowsTitleAndBodyInADialogOnTheOpenWebview() {
        webview(new Intent());
        Bundle data = new Bundle();
        data.putString("title", "Ny melding");
        data.putString("body", "Timelista er godkjend");
        fcm().onMessageReceived(new RemoteMessage(data));
        // Runs the main looper so the broadcast reaches the activity's receiver and the dialog
        // shows.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ny melding", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Timelista er godkjend", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void newTokenReachesTheServerAfterRetryingA503() throws Exception {
        // While this file exists, the test host answers the token request with 503; deleting it
        // after two hits lets a retry succeed.
        Path unavailable = Files.createFile(folder.getRoot().toPath().resolve("unavailable"));
        fcm().onNewToken("tok:1");
        // The token is saved locally before the upload has succeeded.
        assertEquals("tok:1", prefs.getString("REGID", null));
        waitFor(() -> host.hits(TOKEN_PATH) >= 2);
        Files.delete(unavailable);
        waitFor(this::sent);
        // The host stores each received token as a JSON file named after it.
        assertTrue(Files.exists(folder.getRoot().toPath().resolve("tokens/tok:1.json")));
    }

    @Test
    public void aTokenTheServerCannotReadIsNotRetriedAndLeavesTheFlagFalse() throws Exception {
        // Preset to true, so the test shows that the failure clears it.
        prefs.edit().putBoolean("sentTokenToServer", true).commit();
        fcm().onNewToken("");
        waitFor(() -> !sent());
        // Waits past any retry delay to show that only one request was made.
        Thread.sleep(1500);
        assertEquals(1, host.hits(TOKEN_PATH));
    }

    @Test
    public void aTabSendsAnUnsentTokenAndItsUserAgentCarriesTheToken() throws Exception {
        // A token that is stored but not marked as sent.
        prefs.edit().putString("REGID", "tok:2").commit();
        TmcWebviewActivity activity = webview(new Intent()).get();
        assertTrue(webView(activity, "tmc0").getSettings().getUserAgentString().endsWith("Tmc/1.19.9 (Android Devtok, tok:2)"));
        waitFor(this::sent);
        assertTrue(Files.exists(folder.getRoot().toPath().resolve("tokens/tok:2.json")));

        prefs.edit().putString("REGID", "tok:3").commit();
        // After REGID changes, the user agent ends with the new token, so it follows the
        // preference rather than the value from when the tab opened.
        assertTrue(webView(activity, "tmc0").getSettings().getUserAgentString().endsWith("Tmc/1.19.9 (Android Devtok, tok:3)"));
    }

    private void gcm(String user) {
        // A silent GCM push naming a user in the tilsett extra.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tilsett", user).putExtra("silent", "1");
        Robolectric.buildService(GCMMessageHandler.class, push).create().startCommand(0, 1);
    }

    @Test
    public void gcmMessageShowsTheServersMessageOnlyForTheLoggedInUser() throws Exception {
        Path messages = Files.createDirectories(folder.getRoot().toPath().resolve("messages"));
        Files.writeString(messages.resolve("7.txt"), "Ny vakt i morgon");
        login("7");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        gcm("8");
        // The server is queried even for another user; the half-second wait then shows that no
        // notification follows.
        waitFor(() -> host.hits("/m/appcontroller.php") == 1);
        Thread.sleep(500);
        assertEquals(0, shadowOf(notifications).size());

        gcm("7");
        // For the logged-in user, the server's stored message becomes the notification text.
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ny vakt i morgon", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
