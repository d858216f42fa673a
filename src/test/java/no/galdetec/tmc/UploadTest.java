/*
 * Runs the image upload path end to end against the stub host. A content provider registered as
 * MediaStore lists two files from the temporary folder. A page call on the webview activity starts
 * ImageGallery for a result, and the picked files go back to the activity, which starts
 * ImageUploadService. The test then reads what the host stored in its folder. Other tests cover
 * the gallery's check counting and hint overlay, its camera item, a denied read permission, and a
 * server error that ends in a notification leading to UploadErrorActivity.
 */
package no.galdetec.tmc;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import no.galdetec.tmc.lib.ImageGallery;
import no.galdetec.tmc.lib.ImageUploadService;
import no.galdetec.tmc.lib.UploadFileRef;
import no.galdetec.tmc.upload.UploadErrorActivity;

public class UploadTest extends WebHostTestBase {
    /**
     * Static because Robolectric creates FakeMediaStore itself and the provider has no reference
     * to the test. It is cleared and refilled before each test.
     */
    private static final List<File> images = new ArrayList<>();
    private TmcWebviewActivity activity;
    private Intent galleryIntent;

    /** The device's image store, holding the test's images. */
    public static class FakeMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the selection and order. Each row is id, path and MIME type, with ids from 1, so
         * the caller's projection must have exactly those three columns in that order;
         * MatrixCursor rejects a row of another length.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < images.size(); i++) {
                cursor.addRow(new Object[]{i + 1, images.get(i).getPath(), "image/jpeg"});
            }
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void images() throws Exception {
        images.clear();
        // Each file holds its own name in UTF-8. "blåbær.jpg" is 12 bytes, since å and æ take two
        // each, which is the size the metadata check expects.
        for (String name : new String[]{"blåbær.jpg", "tak.jpg"}) {
            File image = folder.newFile(name);
            Files.write(image.toPath(), name.getBytes("UTF-8"));
            images.add(image);
        }
        // Registered under MediaStore.AUTHORITY so the gallery's media queries reach this
        // provider.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Granted up front so the gallery reads images without stopping for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity = webview(new Intent()).get();
    }

    /**
     * The page call must start the gallery for a result; its intent is kept so the result can be
     * routed back later. The grid fills asynchronously, so waitFor polls until both images are
     * listed.
     */
    private ImageGallery gallery(Runnable pageCall) throws Exception {
        pageCall.run();
        galleryIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, galleryIntent).setup().get();
        GridView grid = gallery.findViewById(R.id.image_gallery_grid);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        return gallery;
    }

    /**
     * Builds a new row view through the adapter, with no view to reuse, and clicks a child of it
     * rather than the row shown on screen.
     */
    private static void click(ImageGallery gallery, int position, int viewId) {
        GridView grid = gallery.findViewById(R.id.image_gallery_grid);
        grid.getAdapter().getView(position, null, grid).findViewById(viewId).performClick();
    }

    private void pickBothAndUpload(Runnable pageCall) throws Exception {
        ImageGallery gallery = gallery(pageCall);
        // Clicking the picture on one row and the check box on the other must both pick, so two
        // files are chosen.
        click(gallery, 0, R.id.image_gallery_img);
        click(gallery, 1, R.id.image_gallery_check);
        gallery.findViewById(R.id.image_gallery_select_btn).performClick();
        // Robolectric does not deliver a finished activity's result by itself, so the gallery's
        // code and intent are handed back here.
        shadowOf(activity).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        Intent upload = shadowOf(activity).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1. The work runs off the main thread, so
        // the test waits for the service to stop itself.
        ImageUploadService service = Robolectric.buildService(ImageUploadService.class, upload).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private String read(String path) throws Exception {
        return Files.readString(folder.getRoot().toPath().resolve(path));
    }

    @Test
    public void imagesPickedForAProjectADeviationAndATravelReceiptAreStoredOnTheServer() throws Exception {
        // Gives the WebView's cookie store a session for user 7, so the host adds a user-id meta
        // header to each upload.
        login("7");
        // The expected file name shows å turned into a and æ dropped from "blåbær.jpg", while the
        // stored bytes still hold the original name.
        pickBothAndUpload(() -> activity.projectImageUpload("12", ""));
        assertTrue(read("uploads/1/metadata.json").matches(
                ".*\"filename\":\"blabr.jpg\".*\"content-type\":\"image/jpeg\".*\"projectid\":12.*\"size\":12.*"));
        assertTrue(read("uploads/1/headers.txt").contains("x-goog-meta-project-id: 12"));
        assertTrue(read("uploads/1/headers.txt").contains("x-goog-meta-user-id: 7"));
        assertEquals("blåbær.jpg", read("uploads/1/blabr.jpg"));
        assertEquals("tak.jpg", read("uploads/2/tak.jpg"));

        // The host is new for each test but counts on through it, so this second pair of uploads
        // gets ids 3 and 4.
        pickBothAndUpload(() -> activity.deviationImageUpload("5", "", "12"));
        assertTrue(read("uploads/3/metadata.json").contains("\"deviation-formid\":5"));
        assertEquals("tak.jpg", read("uploads/4/tak.jpg"));

        // Travel receipts take the multipart route and are filed by head id 40 instead of an
        // upload id.
        pickBothAndUpload(() -> activity.trvlReceiptImageUpload("40"));
        assertEquals("blåbær.jpg", read("receipts/40/blabr.jpg"));
        assertEquals("tak.jpg", read("receipts/40/tak.jpg"));
    }

    @Test
    public void checkingImagesCountsOnTheButtonAndTheOverlayHintsWhileNoneIs() throws Exception {
        ImageGallery gallery = gallery(() -> activity.projectImageUpload("12", ""));
        Button ok = gallery.findViewById(R.id.image_gallery_select_btn);
        // While nothing is checked, the overlay catches the click and shows the hint toast.
        gallery.findViewById(R.id.disabled_click).performClick();
        assertEquals(gallery.getString(R.string.select_images), ShadowToast.getTextOfLatestToast());
        click(gallery, 0, R.id.image_gallery_check);
        click(gallery, 1, R.id.image_gallery_img);
        // One pick by check box and one by picture makes the count 2, and the overlay is disabled
        // so clicks reach the button.
        assertEquals("OK 2", ok.getText().toString());
        assertFalse(gallery.findViewById(R.id.disabled_click).isEnabled());
        // Clicking the same rows again unpicks both. The count falls to 0, the button is disabled
        // and the overlay takes clicks again.
        click(gallery, 0, R.id.image_gallery_img);
        click(gallery, 1, R.id.image_gallery_check);
        assertEquals("OK 0", ok.getText().toString());
        assertFalse(ok.isEnabled());
        assertTrue(gallery.findViewById(R.id.disabled_click).isEnabled());
    }

    @Test
    public void cameraItemStartsTheCameraAndADeniedReadPermissionCancels() throws Exception {
        ImageGallery gallery = gallery(() -> activity.projectImageUpload("12", ""));
        // The camera item starts the still-image camera for a result.
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.tmc_start_camera));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(gallery).getNextStartedActivityForResult().intent.getAction());

        // A denied read permission ends the gallery with RESULT_CANCELED.
        gallery.onRequestPermissionsResult(ImageGallery.CODE_PERMISSION_REQ, new String[]{READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aServerErrorShowsItsMessageAndTheBackButtonReturnsToTheApp() throws Exception {
        // While this file exists, the host answers 503 with the body "Unavailable" to every
        // request.
        Files.createFile(folder.getRoot().toPath().resolve("unavailable"));
        // The service is started directly for one file, tak.jpg, in project 12, skipping the
        // gallery.
        ArrayList<UploadFileRef> refs = new ArrayList<>(List.of(new UploadFileRef(images.get(1).getPath(), "image/jpeg")));
        Intent upload = ImageUploadService.startProjectImageUploadIntent(activity, refs, 12, Uri.parse(host.url()));
        Robolectric.buildService(ImageUploadService.class, upload).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure is waited for as notification id 2. Its content intent opens the error
        // screen, whose message includes the host's status and body.
        waitFor(() -> shadowOf(notifications).getNotification(2) != null);

        Notification failed = shadowOf(notifications).getNotification(2);
        Intent error = shadowOf(failed.contentIntent).getSavedIntent();
        UploadErrorActivity errorScreen = Robolectric.buildActivity(UploadErrorActivity.class, error).setup().get();
        assertTrue(((TextView) errorScreen.findViewById(R.id.uploadErrorMessage)).getText().toString().contains("(503): Unavailable"));
        errorScreen.findViewById(R.id.uploadErrorBackButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(errorScreen).getNextStartedActivity().getComponent().getClassName());

        // Even with the host still down, an OK result whose list is empty gives the client-error
        // toast.
        activity.projectImageUpload("12", "");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(ImageGallery.KEY_RESULT_CALLBACK_BUNDLE, new android.os.Bundle())
                        .putParcelableArrayListExtra(ImageGallery.KEY_RESULT_ARR, new ArrayList<UploadFileRef>()));
        assertEquals(activity.getString(R.string.tmc_upload_client_error), ShadowToast.getTextOfLatestToast());
    }
}
