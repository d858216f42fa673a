/*
 * Drives TmcWebviewActivity's tabs through the callbacks its WebViews' chrome and view clients
 * would receive from real pages. Each test opens a fresh activity in @Before and finds tabs as
 * fragments by tag, tmc0 being the first. It checks the top spinner and bar, the close button, the
 * back key, broadcasts, view intents, recreation, geolocation prompts, the debug toast and remote
 * debugging. It also checks the screen shown when a WebView can't be created. Fragment
 * transactions and broadcasts run on the main looper, so steps that cause them are followed by
 * idling it before the result is checked.
 */
package no.galdetec.tmc;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import no.galdetec.tmc.lib.TmcWebViewFragment;
import no.galdetec.tmc.lib.TmcWebviewBaseActivity;
import no.galdetec.tmc.logging.LogSetting;

public class TabsTest extends WebHostTestBase {
    private ActivityController<TmcWebviewActivity> controller;
    private TmcWebviewActivity activity;
    private Spinner spinner;

    @Before
    public void open() {
        controller = webview(new Intent());
        activity = controller.get();
        spinner = activity.findViewById(R.id.tmc_top_spinner);
    }

    private WebChromeClient chrome(String tag) {
        return shadowOf(webView(activity, tag)).getWebChromeClient();
    }

    /**
     * Acts as a page calling window.open: the message carries a WebViewTransport bound to the
     * opener and a main-looper handler, as WebView would pass it. The call has isDialog false and
     * isUserGesture true. Idling then lets the new tab's fragment be committed, so tmc1 and later
     * tags exist when the method returns.
     */
    private void pageOpensWindow() {
        WebView opener = webView(activity, "tmc0");
        Message resultMsg = Message.obtain(new Handler(Looper.getMainLooper()), 0, opener.new WebViewTransport());
        chrome("tmc0").onCreateWindow(opener, false, true, resultMsg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowOpenAddsTabAndSpinnerSwitchesTabs() {
        // With one tab the title is stored but the top bar stays hidden; it appears only once a
        // second tab exists.
        chrome("tmc0").onReceivedTitle(webView(activity, "tmc0"), "Prosjekt");
        assertEquals(View.GONE, activity.findViewById(R.id.tmc_topbar).getVisibility());
        pageOpensWindow();
        chrome("tmc1").onReceivedTitle(webView(activity, "tmc1"), "Skjema");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tmc_topbar).getVisibility());
        assertEquals("Prosjekt", spinner.getItemAtPosition(0).toString());
        assertEquals("Skjema", spinner.getItemAtPosition(1).toString());
        // Opening a window shows the new tab and hides the opener rather than removing it.
        assertTrue(tab(activity, "tmc1").isVisible());
        assertTrue(tab(activity, "tmc0").isHidden());

        // The selection is handled through posted work, so idle() must run before visibility is
        // checked.
        spinner.setSelection(0);
        idle();
        assertTrue(tab(activity, "tmc0").isVisible());
        assertFalse(tab(activity, "tmc1").isVisible());
    }

    @Test
    public void loadingDrivesTheProgressBarAndAFinishedPageSetsTitleAndStopsRefreshing() {
        WebView page = webView(activity, "tmc0");
        View progress = tab(activity, "tmc0").getView().findViewById(R.id.tmc_progressbar);
        // Any progress under 100 shows the bar; exactly 100 hides it.
        chrome("tmc0").onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome("tmc0").onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());

        SwipeRefreshLayout refresh = tab(activity, "tmc0").getView().findViewById(R.id.swipeContainer);
        refresh.setRefreshing(true);
        // The shadow WebView's URL and title are null until a load, so this checks that the
        // spinner entry takes whatever title the page reports on finishing.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertFalse(refresh.isRefreshing());
        assertEquals(page.getTitle(), spinner.getItemAtPosition(0).toString());
    }

    @Test
    public void closeButtonBackKeyAndCloseTabBroadcastCloseTheTab() {
        View close = activity.findViewById(R.id.tmc_top_close);
        // Disabled while only tmc0 is open; the first tab can't be closed from the bar.
        assertFalse(close.isEnabled());
        pageOpensWindow();
        close.performClick();
        idle();
        assertEquals(1, spinner.getCount());
        assertNull(tab(activity, "tmc1"));

        pageOpensWindow();
        // The new tab's page can't go back, as the shadow's default, so the back key closes that
        // tab and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(1, spinner.getCount());

        pageOpensWindow();
        // With only tmc0 left after each close, the window opened just before is expected to be
        // tagged tmc1 again, so the broadcast names it directly.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(TmcWebviewBaseActivity.initCloseTabIntent("tmc1"));
        idle();
        assertEquals(1, spinner.getCount());
        assertTrue(tab(activity, "tmc0").isVisible());
    }

    @Test
    public void tabsKeepTheirOwnTagTitleAndVisibilityAfterAMiddleTabCloses() {
        pageOpensWindow();
        pageOpensWindow();
        // Visiting tmc1 and returning to tmc0 leaves tmc1 hidden, so the close below removes a tab
        // that is neither first nor last.
        spinner.setSelection(1);
        idle();
        spinner.setSelection(0);
        idle();
        assertFalse(tab(activity, "tmc1").isVisible());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(TmcWebviewBaseActivity.initCloseTabIntent("tmc1"));
        idle();
        // With tmc0 and tmc2 still open, the new window is expected as tmc3, not the freed tmc1.
        // The check on position 1 shows that spinner entries follow their tabs, not their old
        // indexes.
        pageOpensWindow();
        chrome("tmc2").onReceivedTitle(webView(activity, "tmc2"), "Skjema");
        assertEquals("Skjema", spinner.getItemAtPosition(1).toString());
        assertTrue(tab(activity, "tmc3").isVisible());
    }

    @Test
    public void backKeyGoesBackInPageAndCloseAppBroadcastFinishes() {
        WebView page = webView(activity, "tmc0");
        // When the page has history, the back key steps back in it once and neither closes a tab
        // nor finishes the activity.
        shadowOf(page).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(TmcWebviewBaseActivity.CloseAppIntentFilter.getAction(0)));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewIntentsForTheWebHostLoadInActiveTabAndHomeLoadsLogin() {
        WebView page = webView(activity, "tmc0");
        // A view intent reaches the running activity through newIntent. One for the web host loads
        // in the active tab. The one for another host leaves the last loaded URL unchanged.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(host.url() + "/m/a.php")));
        assertEquals(host.url() + "/m/a.php", shadowOf(page).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/m/b.php")));
        assertEquals(host.url() + "/m/a.php", shadowOf(page).getLastLoadedUrl());

        // The home item sends the active tab back to the login page.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(host.url() + "/m/index.php", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void tabsAndTitlesComeBackAfterRecreation() {
        pageOpensWindow();
        chrome("tmc1").onReceivedTitle(webView(activity, "tmc1"), "Skjema");
        // recreate() makes a new activity instance, so the activity and spinner references must be
        // fetched again. The second tab and its title come back from saved state.
        controller.recreate();
        activity = controller.get();
        spinner = activity.findViewById(R.id.tmc_top_spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Skjema", spinner.getItemAtPosition(1).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tmc_topbar).getVisibility());
    }

    @Test
    public void geolocationAnswersThePageOriginWithThePermission() {
        List<String> answers = new ArrayList<>();
        pageOpensWindow();
        // Switches back to tmc0 after the opened window took the front, before prompting from
        // tmc0.
        spinner.setSelection(0);
        idle();
        String origin = host.url();
        // Each round prompts, checks that fine location is requested, and answers with request
        // code 132. The activity matches the result against that code. Denied gives false, granted
        // gives true.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            chrome("tmc0").onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow));
            assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            activity.onRequestPermissionsResult(132, new String[]{ACCESS_FINE_LOCATION}, new int[]{result});
        }
        // With the permission already held, the third prompt is expected to answer true without
        // asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        chrome("tmc0").onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow));
        assertEquals(List.of(origin + " false", origin + " true", origin + " true"), answers);
    }

    @Test
    public void onlyAWebHostOtherThanProductionShowsTheDebugToast() {
        // The activity built in @Before already showed this toast, because "web-host" points at
        // the stub's URL.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("debug mode"));
        ShadowToast.reset();
        // Stored synchronously with commit so the next activity reads the production address.
        prefs.edit().putString("web-host", TmcWebviewBaseActivity.PROD_SERVER_ADDRESS.toString()).commit();
        webview(new Intent());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's WebView, remembering whether remote debugging was turned on. */
    @Implements(WebView.class)
    public static class ShadowDebuggableWebView extends ShadowWebView {
        /**
         * Static because the shadowed method is static. The test checks it is false before the
         * activity under test is built.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggableWebView.class)
    public void remoteDebugExtraTurnsOnWebViewDebuggingAtDebugLevel() {
        assertFalse(ShadowDebuggableWebView.debugging);
        // The extra alone isn't enough; this sets the log level to DEBUG, the level the test's
        // name ties the switch to.
        LogSetting.init(Log.DEBUG);
        webview(new Intent().putExtra(TmcWebViewFragment.KEY_EXTRA_REMOTE_DEBUG, true));
        assertTrue(ShadowDebuggableWebView.debugging);
    }

    /** A device whose WebView is being updated: creating one fails. */
    @Implements(WebView.class)
    public static class ShadowMissingWebView {
        @Implementation
        protected static WebViewFactoryProvider getFactory() {
            // Every WebView creation fails through its factory. Because the config applies to
            // @Before as well, the activity there opens on the unavailable screen.
            throw new IllegalStateException("android.content.pm.PackageManager$NameNotFoundException: com.google.android.webview");
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void missingWebViewShowsUnavailableScreenWhoseButtonFinishes() {
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
