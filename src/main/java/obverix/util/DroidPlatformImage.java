/*
 * Builds ImageReference records for images. getResizedImage decodes an image from a Uri in two
 * passes: bounds first, then a power-of-two subsampled decode. It then scales the bitmap down
 * exactly, writes it as a JPEG into the cache directory and copies GPS coordinates from the
 * source's EXIF block. The Uri is opened again for each pass and for the EXIF read, so the source
 * must be readable more than once. GetImageReference only reads the dimensions of encoded bytes in
 * memory.
 */
package obverix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image helpers: resized JPEG copies and image dimensions.
 */
public class DroidPlatformImage {

    /**
     * Plain result holder; width and height are the pixel size of the written or inspected image.
     */
    public static class ImageReference {
        /** The image file, or null when the image only lives in memory. */
        public File file;
        public int width;
        public int height;
        /** Location from the source's EXIF data, or null. */
        public Double latitude;
        public Double longitude;
    }

    /**
     * Writes a JPEG copy of the image, scaled down so that its larger side is at most maxDim, to
     * a temporary file in the cache directory.
     */
    public static ImageReference getResizedImage(Context context, Uri uri, int maxDim) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; a stream that cannot be decoded leaves them non-positive, which the check
        // below turns into an IOException.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int larger = Math.max(bounds.outWidth, bounds.outHeight);
        if (larger <= 0) {
            throw new IOException("Could not decode image " + uri);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Integer division; doubles the sample size while the halved image would still be at least
        // maxDim, so the decode never drops below maxDim. For example, with larger 4000 and maxDim
        // 1000: 4000/2=2000 and 4000/4=1000 pass, 4000/8=500 fails, so inSampleSize is 4 and the
        // decode is 1000 wide.
        while (larger / (options.inSampleSize * 2) >= maxDim) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Could not decode image " + uri);
        }
        // Capped at 1 so an image is never enlarged; a decoded 1000x750 with maxDim 800 gives 0.8
        // and 800x600, while a 600x400 keeps scale 1 and its size.
        float scale = Math.min(1f, (float) maxDim / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // The unscaled bitmap is freed at once, since only the scaled copy is written.
            bitmap.recycle();
            bitmap = scaled;
        }

        ImageReference ref = new ImageReference();
        // createTempFile picks a unique name in the cache directory; this method does not delete
        // the file afterwards.
        ref.file = File.createTempFile("resized", ".jpg", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(ref.file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Width and height are read before recycle frees the pixel data.
        ref.width = bitmap.getWidth();
        ref.height = bitmap.getHeight();
        bitmap.recycle();

        ExifInterface exif = null;
        // A file Uri can be read by path on any API level; other schemes need the InputStream
        // constructor, which exists from API 24 (N), so older devices read no location for them.
        if ("file".equals(uri.getScheme())) {
            exif = new ExifInterface(uri.getPath());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                exif = new ExifInterface(in);
            }
        }
        float[] latLong = new float[2];
        // getLatLong returns false when the EXIF block has no GPS tags, leaving latitude and
        // longitude null.
        if (exif != null && exif.getLatLong(latLong)) {
            ref.latitude = (double) latLong[0];
            ref.longitude = (double) latLong[1];
        }
        return ref;
    }

    /**
     * Dimensions of an encoded image held in memory; file stays null.
     */
    public static ImageReference GetImageReference(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Parses only the header; bytes that do not decode give non-positive width and height
        // rather than an exception.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        ImageReference ref = new ImageReference();
        ref.width = bounds.outWidth;
        ref.height = bounds.outHeight;
        return ref;
    }
}
