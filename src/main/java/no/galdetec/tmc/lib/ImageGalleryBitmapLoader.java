package no.galdetec.tmc.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image's thumbnail for the gallery grid. It links itself to its view through an
 * {@link ImageGallery.AsyncDrawable}, and sets the bitmap only while the view is still its own.
 */
public class ImageGalleryBitmapLoader extends AsyncTask<Void, Void, Bitmap> {

    private final ContentResolver contentResolver;
    private final WeakReference<ImageView> imageViewRef;
    private final int imageId;

    public ImageGalleryBitmapLoader(Context context, ImageView imageView, int imageId) {
        this.contentResolver = context.getContentResolver();
        this.imageViewRef = new WeakReference<>(imageView);
        this.imageId = imageId;
        imageView.setImageDrawable(new ImageGallery.AsyncDrawable(context.getResources(), null, this));
    }

    public int getImageId() {
        return imageId;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (isCancelled() || bitmap == null || imageView == null) {
            return;
        }
        if (ImageGallery.getBitmapLoader(imageView) == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
