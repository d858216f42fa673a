/*
 * Robolectric test for a page's file input. Each request opens a chooser, and the WebView callback
 * receives a single picked file, several clip-data files, the camera photo, or null on cancel. The
 * values are collected in order and checked together at the end.
 */
package no.galdetec.tmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FileChooserTest extends WebHostTestBase {
    /**
     * Each value the page callback receives, in call order.
     */
    private final List<Uri[]> given = new ArrayList<>();
    private TmcWebviewActivity activity;

    /** A page's file input asks for files; returns the chooser the app started. */
    private Intent fileInput() {
        WebView page = webView(activity, "tmc0");
        // Params of a page input that accepts several images; createIntent gives the intent the
        // chooser wraps.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, given::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileInputGetsOneOrSeveralPickedFilesTheCameraPhotoOrNull() {
        activity = webview(new Intent()).get();
        Uri one = Uri.parse("content://media/external/images/1");
        Uri two = Uri.parse("content://media/external/images/2");

        Intent chooser = fileInput();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An intent with data gives one file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));

        ClipData several = ClipData.newRawUri("", one);
        several.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(several);
        // Clip data with two items gives both files, in order.
        shadowOf(activity).receiveResult(fileInput(), Activity.RESULT_OK, picked);

        chooser = fileInput();
        // The chooser's first initial intent is the camera capture; its output URI is what a
        // data-less OK result returns.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no intent means the camera wrote the photo.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        // A cancel answers the callback with null.
        shadowOf(activity).receiveResult(fileInput(), Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{one}, given.get(0));
        assertArrayEquals(new Uri[]{one, two}, given.get(1));
        assertArrayEquals(new Uri[]{photo}, given.get(2));
        assertNull(given.get(3));
    }
}
