package no.galdetec.tmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.galdetec.tmc.lib.TmcWebViewFragment;
import webhost.WebHostStub;

/** The README's start command: the launcher activity ends on the webview activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebHostStub host;

    @Before
    public void startHost() throws Exception {
        host = new WebHostStub(0, folder.getRoot().toPath());
        host.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("web-host", host.url()).commit();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private String shownUrl(Intent launch) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TmcWebviewActivity.class.getName(), started.getComponent().getClassName());
        TmcWebviewActivity webview = Robolectric.buildActivity(TmcWebviewActivity.class, started).setup().get();
        TmcWebViewFragment tab = (TmcWebViewFragment) webview.getSupportFragmentManager().findFragmentByTag("tmc0");
        return shadowOf(tab.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void launcherShowsLoginPageOrTheLinkOnTheWebHost() {
        assertEquals(host.url() + "/m/index.php", shownUrl(new Intent(Intent.ACTION_MAIN)));
        String link = host.url() + "/m/project.php?id=4";
        assertEquals(link, shownUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }
}
