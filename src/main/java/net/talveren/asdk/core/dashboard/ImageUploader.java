/*
 * Wraps the Context whose content resolver and display metrics ImageData uses. All the work
 * happens in the ImageData constructor, which decodes the image twice, first its bounds and then
 * its pixels, and then rotates it.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import net.talveren.asdk.core.GLog;

/**
 * Reads images picked for posting.
 */
public class ImageUploader {
    private static final String TAG = "ImageUploader";

    private Context mContext;

    public ImageUploader(Context context) {
        mContext = context;
    }

    /**
     * The image at a uri, decoded no larger than the screen's longer side and turned upright by
     * its EXIF orientation; mBitmap stays null when the image cannot be read.
     */
    public class ImageData {
        public Bitmap mBitmap = null;

        public ImageData(Uri uri, int orientation) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The first pass reads only outWidth and outHeight, without allocating pixels.
                opt.inJustDecodeBounds = true;
                decode(uri, opt);
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                // The screen's longer side in pixels.
                int max = Math.max(metrics.widthPixels, metrics.heightPixels);
                int size = Math.max(opt.outWidth, opt.outHeight);
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = 1;
                // Doubles the sample size until the longer side fits. For example, 4000 px on a
                // 1920 px screen: 4000 > 1920, 2000 > 1920, 1000 fits, so inSampleSize is 4. If
                // the bounds could not be read, outWidth is -1 and the size stays 1.
                while (max > 0 && size / opt.inSampleSize > max) {
                    opt.inSampleSize *= 2;
                }
                Bitmap bitmap = decode(uri, opt);
                // Only the 90, 180 and 270 rotations are applied; any other orientation value
                // leaves the image as decoded.
                int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (bitmap != null && degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    // filter true smooths the rotated pixels; the rotated copy replaces the
                    // decoded bitmap.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                mBitmap = bitmap;
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        private Bitmap decode(Uri uri, BitmapFactory.Options opt) throws IOException {
            // An unopenable uri throws FileNotFoundException, an IOException, which the
            // constructor catches, leaving mBitmap null.
            InputStream in = mContext.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in, null, opt);
            } finally {
                // The stream is closed even when decoding throws.
                in.close();
            }
        }
    }
}
