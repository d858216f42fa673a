/*
 * Launches MainActivity once with a plain MAIN intent and once with a VIEW intent for a link on
 * the stub host. Each time it follows the started activity into TmcWebviewActivity and reads the
 * URL its first tab's WebView last loaded. It also checks that launching plants the Crashlytics
 * Timber tree.
 */
package no.galdetec.tmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import no.galdetec.tmc.logging.CrashlyticsTree;
import timber.log.Timber;

/** The README's start command: the launcher activity ends on the webview activity. */
public class StartTest extends WebHostTestBase {

    private String shownUrl(Intent launch) {
        // Fails fast if the launcher starts anything other than TmcWebviewActivity, before that
        // intent is used to build it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TmcWebviewActivity.class.getName(), started.getComponent().getClassName());
        return shadowOf(webView(webview(started).get(), "tmc0")).getLastLoadedUrl();
    }

    @Test
    public void launcherShowsLoginPageOrTheLinkOnTheWebHost() {
        // A MAIN intent carries no link, so the first tab opens the login page of whatever
        // "web-host" points at.
        assertEquals(host.url() + "/m/index.php", shownUrl(new Intent(Intent.ACTION_MAIN)));
        String link = host.url() + "/m/project.php?id=4";
        assertEquals(link, shownUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof CrashlyticsTree));
    }
}
