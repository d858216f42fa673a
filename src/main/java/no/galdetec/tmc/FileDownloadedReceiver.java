/*
 * Reacts to the system's download-complete broadcast by finding the finished file's location and
 * media type and asking another app to open it, with an error toast whenever a step fails. The
 * file location comes first from DownloadManager's direct lookups, then from a query of the
 * download's own row. A file: location is turned into a content URI through the FileProvider
 * authority before being handed on. The viewer is started from the activity given at construction,
 * not from the broadcast's context.
 */
package no.galdetec.tmc;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import no.galdetec.tmc.lib.FileDownloadStarter;
import no.galdetec.tmc.lib.SimpleErrorMsgDialog;

import timber.log.Timber;

public class FileDownloadedReceiver extends BroadcastReceiver {

    /**
     * Used only to start the viewer; system services, toasts and the FileProvider lookup use the
     * broadcast's context.
     */
    private final Activity activity;

    public FileDownloadedReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Defaults to 0 when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Timber.e("Could not get DownloadManager. System returned null when it was requested");
                SimpleErrorMsgDialog.showErrorToast(context, R.string.tmc_download_failed);
                return;
            }
            Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
            String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);

            // Fallback when either direct lookup gives nothing: read the download's row and take
            // its local URI and media type only if its status is successful.
            if (uri == null || mimeType == null) {
                Cursor cursor = null;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                try {
                    cursor = downloadManager.query(query);
                    // moveToFirst is false for an empty cursor, so an id with no row leaves uri
                    // and mimeType as they were and leads to the failure path below.
                    boolean status = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    if (status) {
                        uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                        mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    }
                } finally {
                    // Closing in finally releases the cursor even when a column lookup or
                    // Uri.parse throws.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            // An empty media type is treated as a failure too, so the intent below never carries
            // an empty type.
            if (uri == null || mimeType == null || mimeType.length() <= 0) {
                Timber.e("File download failed.");
                SimpleErrorMsgDialog.showErrorToast(context, R.string.tmc_download_failed);
                return;
            }

            Uri localUri = uri;
            // A raw file: path cannot be handed to another app, so it is wrapped in a content URI
            // from the FileProvider; content: URIs pass through unchanged.
            if ("file".equals(uri.getScheme())) {//set proper uri using file provider
                File file = new File(uri.getPath());
                localUri = FileProvider.getUriForFile(context, FileDownloadStarter.AUTHORITY, file);
            }

            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
            openFileIntent.setDataAndType(localUri, mimeType);
            // The read grant lets the receiving app open the content URI without holding storage
            // permission itself.
            openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The generic binary type is refused before anything is started, since no specific
            // viewer can be matched to it.
            if (mimeType.equalsIgnoreCase("application/octet-stream")) {
                Timber.e("File has unknown type. Cannot open it.");
                SimpleErrorMsgDialog.showErrorToast(context, R.string.tmc_unknown_file_type);
                return;
            }
            try {
                activity.startActivity(openFileIntent);
            } catch (ActivityNotFoundException e) {
                Timber.w(e, "Activity not found, cannot open file type %s", mimeType);
                SimpleErrorMsgDialog.showErrorToast(context, R.string.tmc_unhandled_file_type);
            }
        }
    }
}
