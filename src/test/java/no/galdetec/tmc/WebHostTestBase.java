/*
 * Base for the Robolectric tests. Before each test it starts a WebHostStub in the TemporaryFolder,
 * stores its URL as the "web-host" setting and empties FileProvider's cache; after each test it
 * stops the host. Subclasses use its helpers to build TmcWebviewActivity, to find a tab fragment
 * or its WebView by tag, to log in, and to poll for background work.
 */
package no.galdetec.tmc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.galdetec.tmc.lib.TmcWebViewFragment;
import webhost.WebHostStub;

/** Runs the stand-in web host in a temporary folder, with the "web-host" setting pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebHostTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected WebHostStub host;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the one actually bound.
        host = new WebHostStub(0, folder.getRoot().toPath());
        host.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is stored before a subclass's @Before builds
        // any activity.
        prefs.edit().putString("web-host", host.url()).commit();
        // FileProvider keeps the roots it found, and each test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence the null owner. If androidx renames sCache,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected ActivityController<TmcWebviewActivity> webview(Intent intent) {
        return Robolectric.buildActivity(TmcWebviewActivity.class, intent).setup();
    }

    protected static TmcWebViewFragment tab(TmcWebviewActivity activity, String tag) {
        // Gives null when no fragment has that tag, which the tests use to check that a tab has
        // closed.
        return (TmcWebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static WebView webView(TmcWebviewActivity activity, String tag) {
        // Expects the tab to exist; a missing tag fails here with a NullPointerException.
        return tab(activity, tag).getWebView();
    }

    /** Logs in on the login page as the WebView would, keeping the session cookie. */
    protected void login(String user) throws Exception {
        // The host starts a session for ?user=N and names it in a PHPSESSID cookie.
        HttpURLConnection conn = (HttpURLConnection) new URL(host.url() + "/m/index.php?user=" + user).openConnection();
        // Reading the header sends the request. The cookie then goes into CookieManager, the store
        // the app's own requests are expected to read.
        CookieManager.getInstance().setCookie(host.url(), conn.getHeaderField("Set-Cookie"));
        conn.disconnect();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second limit; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Runs main-looper work posted by background threads, then sleeps 50 ms so those
            // threads can progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
