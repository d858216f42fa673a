/*
 * Multi-select picker over the device's images. A cursor loader reads image rows from the media
 * store newest first, and a cursor adapter fills a grid whose items each have a checkbox and a
 * thumbnail. Thumbnails load on a thread pool, each task tied to its image view through a
 * placeholder drawable so that recycled views can cancel stale work. Ticked images are collected
 * as file references, and the OK button returns them as the activity result, with the caller's
 * callback bundle echoed back. Loading starts only once storage read permission is held, either on
 * resume or after the permission answer.
 */
package no.galdetec.tmc.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.galdetec.tmc.R;

import timber.log.Timber;

public class ImageGallery extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder {

    private static final String TAG = "tmc_webview";

    /**
     * Result extra keys: the list of chosen references, and the caller's bundle, which is returned
     * unchanged.
     */
    public static final String KEY_RESULT_ARR = "no.galdetec.tmc.UploadFileRef";
    public static final String KEY_RESULT_CALLBACK_BUNDLE = "TmcCustomGallery.CallbackVals";
    /**
     * Request codes for startActivityForResult and requestPermissions; onRequestPermissionsResult
     * tells the two permission codes apart.
     */
    public static final int CAMERA_START = 52133;
    public static final int CODE_PERMISSION_REQ = 24;
    public static final int CODE_MEDIA_LOCATION_PERMISSION_REQ = 25;
    /**
     * Column order matters: the index constants below are positions in this array, so _ID is 0,
     * DATA 1 and MIME_TYPE 2.
     */
    private static final String[] selectColumns = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE};
    /**
     * Index 0 serves two roles: the adapter binds _ID to the checkbox view, and setViewValue reads
     * the image id from this same position.
     */
    private static final int COL_CHECK_IDX = 0;
    private static final int COL_IMAGE_IDX = 1;
    private static final int COL_MIMETYPE_IDX = 2;
    /**
     * Paired by position with selectColumns: _ID goes with the checkbox view and DATA with the
     * image view.
     */
    private static final int[] bindViews = new int[]{R.id.image_gallery_check, R.id.image_gallery_img};

    GridView imageGrid;
    private SimpleCursorAdapter adapter;
    /**
     * contains and remove use UploadFileRef.equals, and setViewValue builds a fresh reference on
     * every bind.
     */
    private final ArrayList<UploadFileRef> selectedImages = new ArrayList<>();
    private Button okButton;
    /**
     * Enabled only while nothing is selected; clicking it shows a hint toast.
     */
    private FrameLayout disabledClick;

    /**
     * Runs the thumbnail tasks; it is created in onCreate and shut down in onDestroy.
     */
    private ExecutorService imgLoadExecService;

    @SuppressLint("StaticFieldLeak")
    private static void executeOnExecutor(ImageGalleryBitmapLoader task, ExecutorService executorService) {
        task.executeOnExecutor(executorService);
    }

    /** Used for asynchronous load of the images.
    */
    static ImageGalleryBitmapLoader getBitmapLoader(ImageView img) {
        // The task is found through the view's current drawable. Only an AsyncDrawable placeholder
        // carries one, and only while the weakly held task is still reachable. Any other drawable,
        // or a null view, gives null.
        if (img != null) {
            Drawable drawable = img.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getImageGalleryBitmapLoader();
            }
        }
        return null;
    }
    /**
     * Returns whether a new load must start for imageId in this possibly recycled view. If the
     * view's pending task is for another image, or its id is 0, that task is cancelled and true is
     * returned; if the task is already loading the same image, false keeps it. For example, a view
     * reused from image 17 for image 42 cancels the task for 17 and returns true.
     */
    public static boolean cancelPotentialWork(int imageId, ImageView img) {
        ImageGalleryBitmapLoader bitmapWorkerTask = getBitmapLoader(img);

        if (bitmapWorkerTask != null) {
            int bitmapImageId = bitmapWorkerTask.getImageId();
            if (bitmapImageId == 0 || bitmapImageId != imageId) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task was previously associated with the image view.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cached pool creates threads as needed for thumbnail tasks and reuses idle ones, with
        // no fixed limit on their number.
        imgLoadExecService = Executors.newCachedThreadPool();

        setContentView(R.layout.image_gallery);
        showActionBar();
        this.imageGrid = this.findViewById(R.id.image_gallery_grid);
        // The cursor starts as null and is supplied later by onLoadFinished; flags 0 turns off the
        // adapter's automatic requery.
        adapter = new SimpleCursorAdapter(this, R.layout.image_gallery_item, null,
                selectColumns, bindViews, 0);
        adapter.setViewBinder(this);

        imageGrid.setAdapter(adapter);

        okButton = findViewById(R.id.image_gallery_select_btn);
        okButton.setOnClickListener(v -> {
            final Intent callbackIntent = new Intent();
            callbackIntent.putExtra(KEY_RESULT_CALLBACK_BUNDLE, ImageGallery.this.getIntent().getBundleExtra(KEY_RESULT_CALLBACK_BUNDLE));
            callbackIntent.putParcelableArrayListExtra(KEY_RESULT_ARR, selectedImages);
            ImageGallery.this.setResult(Activity.RESULT_OK, callbackIntent);
            ImageGallery.this.finish();
        });
        // Starts disabled; onCheckClick enables it with the first tick.
        okButton.setEnabled(false);

        disabledClick = findViewById(R.id.disabled_click);
        disabledClick.setOnClickListener(view -> Toast.makeText(getApplicationContext(), R.string.select_images, Toast.LENGTH_SHORT).show());

        // On Android 10 and later, media location access is asked for as well; the gallery carries
        // on whether or not it is granted, since the answer is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION}, CODE_MEDIA_LOCATION_PERMISSION_REQ);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading waits for read permission. Without it, the request is made here and loading is
        // started from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CODE_PERMISSION_REQ);
            return;
        }
        // initLoader reuses loader 0 if it already exists, so calling it on every resume does not
        // restart the query.
        getSupportLoaderManager().initLoader(0, null, this);
    }


    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Image column: starts the thumbnail load by media id and tags the view with its list
        // position; returning true stops the adapter from binding the view itself.
        if (columnIndex == COL_IMAGE_IDX) {
            ImageView img = (ImageView) view;
            int position = cursor.getPosition();
            int imgId = cursor.getInt(COL_CHECK_IDX);

            loadBitmap(imgId, img);
            img.setTag(position);
            return true;
        }
        // Checkbox column: tags the box with a reference built from path and media type, which
        // onCheckClick reads back. Its tick is restored from the selection because grid item views
        // are recycled.
        if (columnIndex == COL_CHECK_IDX) {
            CheckBox ckb = (CheckBox) view;
            String path = cursor.getString(COL_IMAGE_IDX);
            String mimetype = cursor.getString(COL_MIMETYPE_IDX);
            UploadFileRef fileRef = new UploadFileRef(path, mimetype);
            ckb.setTag(fileRef);
            if (this.selectedImages.contains(fileRef)) {
                ckb.setChecked(true);
            } else {
                ckb.setChecked(false);
            }
            return true;
        }
        // Any other column is also reported as handled, so the adapter does no binding of its own.
        return true;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection is selectColumns, so the cursor's columns line up with the index
        // constants; the newest pictures come first by DATE_TAKEN.
        return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                selectColumns, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference to data the loader is about to
        // release.
        adapter.swapCursor(null);
    }

    /**
     * Tapping the picture toggles the checkbox in the same item layout, then runs the same
     * handling as a direct checkbox tap. If the parent is not a RelativeLayout, the error is
     * logged and nothing changes.
     */
    public void onImageClick(View view) {
        try {
            final RelativeLayout parent = (RelativeLayout) view.getParent();
            CheckBox checkBox = parent.findViewById(R.id.image_gallery_check);
            checkBox.setChecked(!checkBox.isChecked());
            //use onCheckClick
            onCheckClick(checkBox);
        } catch (Exception e) {
            Timber.e(e, "Error when clicking on image gallery image");
        }
    }

    /**
     * Called with the checkbox already in its new state; its tag holds the reference set in
     * setViewValue.
     */
    public void onCheckClick(View view) {
        final CheckBox checkBox = (CheckBox) view;
        UploadFileRef fileRef = (UploadFileRef) checkBox.getTag();

        if (checkBox.isChecked()) {
            this.selectedImages.add(fileRef);
            okButton.setEnabled(true);
            disabledClick.setEnabled(false);
        } else {
            // The button and the hint view switch back only when the last item is unticked.
            this.selectedImages.remove(fileRef);
            if (this.selectedImages.isEmpty()) {
                okButton.setEnabled(false);
                disabledClick.setEnabled(true);
            }
        }

        // The label shows the count, for example the base text followed by " 3" after three ticks.
        okButton.setText(getResources().getString(R.string.tmc_gallery_ok_btn) + " " + this.selectedImages.size());
    }


    private void showActionBar() {
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.tmc_gallery_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (itemId == R.id.tmc_start_camera) {
            //load intent for Camera.
            final Intent imageCaptureIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            try {
                // Any failure to launch the camera is caught and reported in a toast.
                startActivityForResult(imageCaptureIntent, CAMERA_START);
            } catch (Exception ex) {
                Timber.e(ex, "Exception when starting camera: %s", ex.getMessage());
                Toast.makeText(getApplicationContext(), "FEIL. Fekk ikkje tilgang til kamera.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each grant result is checked in turn. A storage grant starts loading and returns, and a
        // media-location answer is only logged. Any other outcome, such as a denied storage
        // request, cancels and closes the gallery. An empty result array, which a request gives
        // when it is interrupted, does nothing.
        for (int g : grantResults) {
            if (requestCode == CODE_PERMISSION_REQ && g == PackageManager.PERMISSION_GRANTED) {
                getSupportLoaderManager().initLoader(0, null, this);
                return;
            }
            if (requestCode == CODE_MEDIA_LOCATION_PERMISSION_REQ) {
                Timber.d("requested media location access");
            } else {
                setResult(Activity.RESULT_CANCELED, new Intent());
                ImageGallery.this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (imgLoadExecService != null) {
            // Stops the pool: queued thumbnail tasks are dropped and running ones are interrupted.
            imgLoadExecService.shutdownNow();
        }
        super.onDestroy();
    }

    public void loadBitmap(int imageId, ImageView imageView) {
        // A task starts only if cancelPotentialWork says the view is not already loading this
        // image, and nothing runs once the pool is gone.
        if (cancelPotentialWork(imageId, imageView)) {
            ImageGalleryBitmapLoader bitmapLoader = new ImageGalleryBitmapLoader(getApplicationContext(), imageView, imageId);
            if (imgLoadExecService != null) {
                executeOnExecutor(bitmapLoader, imgLoadExecService);
            }
        }
    }

    /**
     * Placeholder drawable that links an image view to the task filling it, so getBitmapLoader can
     * find that task and cancel it when the view is reused.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ImageGalleryBitmapLoader> bmlRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             ImageGalleryBitmapLoader bitmapWorkerTask) {
            super(res, bitmap);
            // A weak reference keeps the drawable from holding a finished or cancelled task in
            // memory.
            bmlRef = new WeakReference<>(bitmapWorkerTask);
        }

        public ImageGalleryBitmapLoader getImageGalleryBitmapLoader() {
            return bmlRef.get();
        }
    }
}
