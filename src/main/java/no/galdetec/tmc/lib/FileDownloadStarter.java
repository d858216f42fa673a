package no.galdetec.tmc.lib;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import no.galdetec.tmc.FileDownloadedReceiver;
import no.galdetec.tmc.R;

import timber.log.Timber;

public abstract class FileDownloadStarter {

    /**
     * Must equal the FileProvider authority declared in the manifest, or getUriForFile throws.
     */
    public final static String AUTHORITY = "no.galdetec.tmc.fileprovider";
    //active receiver variable must contain all registered download broadcast receivers so that
    //all active receivers can be removed when activity is destroyed.
    private static final List<BroadcastReceiver> activeReceivers = new ArrayList<>();

    /**
     * Registers a receiver with the activity that opens its finished downloads, until
     * releaseDownloadReceivers.
     */
    public static void registerDownloadReceiver(final Activity activity) {
        BroadcastReceiver receiver = new FileDownloadedReceiver(activity);
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        synchronized (activeReceivers) {
            activeReceivers.add(receiver);
        }
    }

    public static void releaseDownloadReceivers(final Context context) {
        Timber.d("Release all download broadcast receivers");
        // Each receiver is unregistered on its own; one failure is logged and the rest are still
        // released. The list is always emptied afterwards.
        synchronized (activeReceivers) {
            for (BroadcastReceiver br : activeReceivers) {
                try {
                    context.unregisterReceiver(br);
                } catch (Exception e) {
                    Timber.e(e, "Exception while unregistering all download receivers");
                }
            }
            activeReceivers.clear();
        }

        Timber.d("All download broadcast receivers released");
    }

    /**
     * Takes everything after "filename=". For "attachment; filename=report.pdf" the match is at
     * 12, so i = 21 and the result is "report.pdf". Quotes are kept as they are, and a null header
     * or one without "filename=" gives "Unknown_file_name".
     */
    private static String findFileName(final String contentDisposition) {
        String fileName = "Unknown_file_name";
        try {
            int i = contentDisposition.indexOf("filename=");
            if (i > -1) {
                fileName = contentDisposition.substring(i + 9);
            }
        } catch (Exception e) {
            Timber.w(e, "Exception while finding download file name");
        }
        return fileName;
    }

    /**
     * Starts the download using Android download manager.
     */
    public static void startFileDownload(final Context context, final String url, final String userAgent, final String contentDisposition,
                                         final String mimeType, final long contentLength, final String /*nullable*/ cookieValue) {

        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (dm == null) {
            Timber.e("System returned null instead of DownloadManager. Cannot download file.");
            SimpleErrorMsgDialog.showErrorToast(context, R.string.tmc_download_failed);
            return;
        }

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(findFileName(contentDisposition));
        request.setDescription(context.getString(R.string.tmc_file_download_description));
        request.setMimeType(mimeType);
        // The cookie is optional; without it the request is sent with no cookie header.
        if (cookieValue != null) {
            request.addRequestHeader("Cookie", cookieValue);
        }
        // Completion is reported through ACTION_DOWNLOAD_COMPLETE, which FileDownloadedReceiver
        // handles.
        dm.enqueue(request);
        Timber.d("Download of " + request.toString() + " queued");
    }
}
