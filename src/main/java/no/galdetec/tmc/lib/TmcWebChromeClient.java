/*
 * Connects one tab's WebView to the app. Load progress drives the progress bar and spinner. Titles
 * and new windows go to the tab holder through TabControlFeedback, and a closed window sends the
 * close-tab intent as a local broadcast. Geolocation and file chooser requests keep their WebView
 * callbacks here until the fragment answers: through invokeGeoPermissionCallback after the
 * permission result, and through getFilesUploadCallback and resetFilesUploadCallback after the
 * chooser returns.
 */
package no.galdetec.tmc.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class TmcWebChromeClient extends WebChromeClient {

    /**
     * Request code sent with the location permission request.
     */
    public static final int GEO_PERMISSION_REQUEST = 132;

    private final ProgressBar progressBar;
    private final TabControlFeedback feedback;
    private final String tabTag;
    private final ProgressBar spinner;
    private final TmcWebViewFragment fragment;

    /**
     * Set only while a location permission request is pending; both fields are cleared once it is
     * answered.
     */
    private String geoOrigin;
    private GeolocationPermissions.Callback geoCallback;
    /**
     * The page's pending file callback. A new chooser first answers an older callback with null,
     * since WebView expects each callback to be answered once.
     */
    private ValueCallback<Uri[]> filesUploadCallback;
    /**
     * Where the camera is asked to store a photo taken from the file chooser.
     */
    public Uri mCameraPhotoPath;

    public TmcWebChromeClient(ProgressBar progressBar, TabControlFeedback feedback, String tabTag, ProgressBar spinner, TmcWebViewFragment fragment) {
        this.progressBar = progressBar;
        this.feedback = feedback;
        this.tabTag = tabTag;
        this.spinner = spinner;
        this.fragment = fragment;
    }

    /**
     * The picked file, as FileChooserParams.parseResult gives it, without asking the WebView
     * provider.
     */
    public static Uri[] fileChooserParamsParseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            return null;
        }
        return new Uri[]{intent.getData()};
    }

    public ValueCallback<Uri[]> getFilesUploadCallback() {
        return filesUploadCallback;
    }

    public void resetFilesUploadCallback() {
        filesUploadCallback = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Both bars show while progress is below 100 and hide at 100.
        int visibility = newProgress < 100 ? View.VISIBLE : View.GONE;
        progressBar.setProgress(newProgress);
        progressBar.setVisibility(visibility);
        spinner.setVisibility(visibility);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The tab title is derived from both the page title and the current URL.
        feedback.setTabTitle(tabTag, TmcWebViewFragment.titleOrUrl(title, view.getUrl()));
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new window's resultMsg goes to a new tab fragment under a fresh tag from the holder;
        // returning true tells WebView a window is being made.
        feedback.addTab(TmcWebViewFragment.newInstance(resultMsg, feedback.nextTabTag()));
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Sent as a local broadcast, so the holder can close the tab by its tag.
        LocalBroadcastManager.getInstance(window.getContext()).sendBroadcast(TmcWebviewBaseActivity.initCloseTabIntent(tabTag));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Activity activity = fragment.requireActivity();
        // If the permission is already granted, the origin is allowed at once and not retained.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        // Otherwise the origin and callback wait here until the permission result comes back.
        geoOrigin = origin;
        geoCallback = callback;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GEO_PERMISSION_REQUEST);
    }

    public void invokeGeoPermissionCallback(boolean acceptGeoAccess) {
        // Does nothing if no request is waiting, so a repeated answer is ignored.
        if (geoCallback != null) {
            geoCallback.invoke(geoOrigin, acceptGeoAccess, false);
            geoCallback = null;
            geoOrigin = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (filesUploadCallback != null) {
            filesUploadCallback.onReceiveValue(null);
        }
        filesUploadCallback = filePathCallback;

        Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), fileChooserParams.getTitle());
        try {
            // The photo file is made in the cache directory before the chooser opens, so its
            // FileProvider URI can be given to the camera as EXTRA_OUTPUT.
            File photo = File.createTempFile("tmc_photo_", ".jpg", fragment.requireContext().getCacheDir());
            mCameraPhotoPath = FileProvider.getUriForFile(fragment.requireContext(), FileDownloadStarter.AUTHORITY, photo);
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
            // The write grant lets the camera app store the photo at this app's content URI.
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePicture});
        } catch (IOException e) {
            Timber.w(e, "Could not make a file for a camera photo");
            mCameraPhotoPath = null;
        }
        // The result returns to the fragment under WEB_FILE_UPLOAD. Returning true means this
        // client will answer filePathCallback.
        fragment.startActivityForResult(chooser, TmcWebviewBaseActivity.WEB_FILE_UPLOAD);
        return true;
    }
}
