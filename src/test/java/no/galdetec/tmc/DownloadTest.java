/*
 * Robolectric tests for file downloads from a webview tab. Starting a download queues a
 * DownloadManager request. The download-complete broadcast then opens the file, rejects it, or
 * reports a failure. The shadow below answers file URI and MIME type lookups for the completed
 * downloads a test adds. Each test opens the webview activity first and uses its DownloadManager.
 */
package no.galdetec.tmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@Config(shadows = DownloadTest.ShadowCompletedDownloads.class)
public class DownloadTest extends WebHostTestBase {
    /** Robolectric's DownloadManager, answering for the downloads a test completes. */
    @Implements(DownloadManager.class)
    public static class ShadowCompletedDownloads extends ShadowDownloadManager {
        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            // An id with no completed download gives null here.
            CompletedDownload download = getCompletedDownload(id);
            // For example, a download stored at Download/report.pdf gives a file: URI for that
            // path.
            return download == null ? null : Uri.fromFile(new File(download.getPath()));
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            CompletedDownload download = getCompletedDownload(id);
            return download == null ? null : download.getMimeType();
        }
    }

    private TmcWebviewActivity activity;
    private DownloadManager downloads;

    @Before
    public void open() {
        // Each test starts from a fresh activity built from an empty intent.
        activity = webview(new Intent()).get();
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void downloadFromPageIsQueuedWithNameTypeAndCookieThenTheTabMovesOn() {
        WebView page = webView(activity, "tmc0");
        // Lets the tab go back, so the test can check that the tab leaves the download URL.
        shadowOf(page).setCanGoBack(true);
        String url = host.url() + "/m/report.php?id=3";
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc");
        // Passes a download to the tab's listener as a page link would. The content disposition
        // names the file, and the cookie set just above for this URL must go with the request.
        shadowOf(page).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=report.pdf", "application/pdf", 10);

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals(activity.getString(R.string.tmc_file_download_description), request.getDescription().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The session cookie is copied from the WebView cookie store into the request headers.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=abc")));
        // Exactly one goBack: the tab moves off the download URL once the download is queued.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    /**
     * Writes a three-byte file into the external Downloads directory, registers it as completed,
     * and returns its id.
     */
    private long completed(String name, String type) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return downloads.addCompletedDownload(name, name, true, type, file.getPath(), 3, false);
    }

    /**
     * Sends the completion broadcast, then runs the main looper so the receiver has acted before
     * the asserts.
     */
    private void downloadComplete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedPdfOpensInAViewerThroughItsContentUri() throws Exception {
        downloadComplete(completed("report.pdf", "application/pdf"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI, not the file path, with only read permission granted.
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith("report.pdf"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void failedUnknownAndUnopenableDownloadsEachShowTheirToast() throws Exception {
        // Id 99 was never added, so it is treated as a failed download.
        downloadComplete(99);
        assertEquals(activity.getString(R.string.tmc_download_failed), ShadowToast.getTextOfLatestToast());
        // A generic binary type gets the unknown-type toast.
        downloadComplete(completed("data.bin", "application/octet-stream"));
        assertEquals(activity.getString(R.string.tmc_unknown_file_type), ShadowToast.getTextOfLatestToast());
        // checkActivities(true) makes starting an activity that nothing handles fail, which leads
        // to the unhandled-type toast for the DWG file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        downloadComplete(completed("plan.dwg", "image/vnd.dwg"));
        assertEquals(activity.getString(R.string.tmc_unhandled_file_type), ShadowToast.getTextOfLatestToast());
    }
}
