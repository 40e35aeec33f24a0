/*
 * Shows one image fetched over HTTP inside a vertical, centered layout holding three stacked
 * children: a tappable error image, a loading spinner and a matrix-scaled image view, of which the
 * show and hide methods leave one visible. load hands the URL to a download task. Its pre step
 * cancels any earlier download and clears the old bitmap. Its result either shows the error image
 * or installs the bitmap and fits it with resetTransform. Fit values (initial scale and offset)
 * and user values (current zoom and pan) are kept apart and combined in applyCurrentTransform
 * whenever scale, translate or resetTransform changes them, while save hands a copy of the bitmap
 * to a task that writes a JPEG, registers it with the media library and posts a notification.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.Task;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OnlineImageView extends LinearLayout
{
    /**
     * Upper bound for the user zoom mCurrentScale, which multiplies the fit scale; scale()
     * enforces the lower bound of 1.
     */
    private static final float MAX_SCALE = 5.0f;
    private static final String LOG_TAG = "OnlineImageView";

    /**
     * URL of the most recent load call; load compares against it to skip repeat downloads, and the
     * retry tap on the error image downloads it again.
     */
    String mPreUrl = null;
    ImageView mImageView = null;
    private ProgressBar mLoadingIndicator = null;
    ImageView mErrorLoadingImageView = null;

    /**
     * Bitmap currently displayed, or null before the first successful download and after
     * clearImage; the geometry methods do nothing while it is null.
     */
    private Bitmap mBitmap = null;
    /**
     * Fit values set by resetTransform: the scale that makes the whole bitmap fit the view, and
     * the offset that centers the unscaled bitmap.
     */
    private float mInitialScale = 1.0f;
    private float mInitialX = 0;
    private float mInitialY = 0;
    /**
     * User zoom and pan applied on top of the fit; 1 and 0 mean the image is exactly fitted.
     */
    private float mCurrentScale = 1.0f;
    private float mCurrentX = 0;
    private float mCurrentY = 0;
    /**
     * Edge flags for horizontal panning; resetTransform and zooming back to 1 set both, while
     * zooming above 1 clears both.
     */
    private boolean mIsFitLeft = false;
    private boolean mIsFitRight = false;
    private boolean mIsOutOfViewHeight = false;

    ITaskExecutor mTaskExecutor = null;
    /**
     * Latest download started; the next download's pre step cancels it.
     */
    private ImageDownloadTask mDownloadTask = null;

    public OnlineImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public OnlineImageView(Context context)
    {
        super(context);
        initialize();
    }

    /**
     * Translates by fit offset plus pan, then scales by fit scale times zoom around the center of
     * the translated bitmap, so zoom grows the image about its own center. Example: a 540x1200
     * bitmap in a 1080x1920 view gets offset (270, 360) and fit scale 1.6; the pivot is (540,
     * 960), the view center, so the scaled 864x1920 image fills the height and is centered
     * horizontally.
     */
    private void applyCurrentTransform()
    {
        if (mBitmap != null) {
            Matrix matrix = mImageView.getImageMatrix();
            if (matrix == null) {
                matrix = new Matrix();
            }
            float x = mCurrentX + mInitialX;
            float y = mCurrentY + mInitialY;
            // setTranslate resets whatever the reused matrix held, so transforms never pile up
            // across calls.
            matrix.setTranslate(x, y);
            float scale = mCurrentScale * mInitialScale;
            matrix.postScale(scale, scale, x + (float)mBitmap.getWidth() * 0.5f, y + (float)mBitmap.getHeight() * 0.5f);
            mImageView.setImageMatrix(matrix);
            mImageView.invalidate();
        }
    }

    /**
     * Adds the error image, the loading indicator and the full-size image view in that order,
     * hiding each. It then shows the loading indicator and obtains the executor used by load,
     * retry and save.
     */
    private void initialize()
    {
        Context context = getContext();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        mErrorLoadingImageView = new ImageView(context);
        mErrorLoadingImageView.setImageResource(RR.drawable("gree_spinner"));
        mErrorLoadingImageView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mErrorLoadingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The retry sends a fresh download task; that task's pre step then switches the
                // display to the loading indicator.
                mImageView.setVisibility(View.VISIBLE);
                mErrorLoadingImageView.setVisibility(View.GONE);
                mTaskExecutor.execute(new ImageDownloadTask(), mPreUrl);
            }
        });
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the drawable's width and height, without allocating
        // pixels, to place the scale pivot below.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), RR.drawable("gree_spinner"), opt);
        mErrorLoadingImageView.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        // Shrinks the error image to 70% about the point (outWidth, outHeight), its bottom-right
        // corner, so it shrinks toward that corner.
        matrix.postScale(0.7f, 0.7f, opt.outWidth, opt.outHeight);
        mErrorLoadingImageView.setImageMatrix(matrix);
        addView(mErrorLoadingImageView);
        mErrorLoadingImageView.setVisibility(View.GONE);

        mLoadingIndicator = new ProgressBar(context);
        Resources resources = getContext().getResources();

        // Newer platforms rotate the spinner drawable; older ones use the loader progress drawable
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Drawable indeterminateDrawable = resources.getDrawable(RR.drawable("gree_spinner"));
            mLoadingIndicator.setIndeterminateDrawable(indeterminateDrawable);
        } else {
            Drawable indeterminateDrawable = resources.getDrawable(RR.drawable("gree_loader_progress"));
            mLoadingIndicator.setIndeterminateDrawable(indeterminateDrawable);
            mLoadingIndicator.setIndeterminate(true);
        }
        mLoadingIndicator.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(mLoadingIndicator);
        mLoadingIndicator.setVisibility(View.GONE);

        mImageView = new ImageView(context);
        mImageView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // MATRIX scale type makes the image follow the matrix set in applyCurrentTransform rather
        // than a built-in fit.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView);
        mImageView.setVisibility(View.GONE);

        showLoadingIndicator();
        // Starts from an identity matrix, which applyCurrentTransform later reuses.
        mImageView.setImageMatrix(new Matrix());

        mTaskExecutor = TaskExecutorFactory.getTaskExecutor(2);
    }

    /**
     * Sends a plain GET through a new client on each call; the caller checks the status and reads
     * the entity.
     */
    private HttpResponse requestImageData(URI imageUri) throws ClientProtocolException, IOException
    {
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet();
        get.setURI(imageUri);

        return client.execute(get);
    }

    public void clearImage()
    {
        // The view drops its reference before the bitmap is recycled, so it never draws a recycled
        // bitmap.
        mImageView.setImageBitmap(null);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public float getCurrentScale()
    {
        return mCurrentScale;
    }

    public void hideLoadingIndicator()
    {
        mLoadingIndicator.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            mLoadingIndicator.clearAnimation();
        }
    }

    public void hideViews()
    {
        hideLoadingIndicator();
        mImageView.setVisibility(View.GONE);
        mErrorLoadingImageView.setVisibility(View.GONE);
    }

    public boolean isFitLeft()
    {
        // With no bitmap both edges count as fitted.
        return mBitmap == null || mIsFitLeft;
    }

    public boolean isFitRight()
    {
        return mBitmap == null || mIsFitRight;
    }

    public boolean isOutOfDisplayHeight()
    {
        return mIsOutOfViewHeight;
    }

    public boolean isShownError()
    {
        return mErrorLoadingImageView.getVisibility() == View.VISIBLE;
    }

    // Downloads the image, or only resets the transform if the same url is already shown.
    public void load(String url)
    {
        if (url != null) {
            // A download runs for a first or different URL, and also for the same URL when no
            // bitmap is held, as after a failed load; only the same URL with a bitmap keeps the
            // image and refits it.
            if (mPreUrl == null || !mPreUrl.equals(url) || mBitmap == null) {
                mTaskExecutor.execute(new ImageDownloadTask(), url);
            } else {
                resetTransform();
            }
            // Stored even while the download is pending, so retry and the next comparison use this
            // URL.
            mPreUrl = url;
        }
    }

    /**
     * Clears zoom and pan, then takes the smaller of the width and height ratios so the whole
     * bitmap fits. Example: a 2160x1080 bitmap in a 1080x1920 view gives ratios 0.5 and about
     * 1.78, so fit scale 0.5 and offset ((1080-2160)/2, (1920-1080)/2) = (-540, 420); scaled about
     * its center the image becomes 1080x540, centered.
     */
    public void resetTransform()
    {
        if (mBitmap != null) {
            mCurrentScale = 1.0f;
            mCurrentX = 0;
            mCurrentY = 0;

            float displayWidth = (float)getWidth();
            float displayHeight = (float)getHeight();
            int imageWidth = mBitmap.getWidth();
            int imageHeight = mBitmap.getHeight();
            float widthRatio = displayWidth / (float)imageWidth;
            float heightRatio = displayHeight / (float)imageHeight;
            if (widthRatio < heightRatio) {
                mInitialScale = widthRatio;
            } else {
                mInitialScale = heightRatio;
            }
            mInitialX = (displayWidth - imageWidth) * 0.5f;
            mInitialY = (displayHeight - imageHeight) * 0.5f;
            // At fit zoom the scaled width is at most the view width, so there is no horizontal
            // room and both edges count as fitted.
            mIsFitLeft = true;
            mIsFitRight = true;

            applyCurrentTransform();
        }
    }

    // runs the task ImageSaveTask to save the image.
    public void save()
    {
        // The save gets a copy, since a later load recycles mBitmap through clearImage(), possibly
        // while the save is still running.
        mTaskExecutor.execute(new ImageSaveTask(mBitmap == null ? null : mBitmap.copy(mBitmap.getConfig(), false)));
    }

    /**
     * Multiplies the zoom by value and clamps it to [1, MAX_SCALE]. Example: zoom 4 times 1.5
     * gives 6, cut to 5; zoom 1.5 times 0.5 gives 0.75, raised to 1, which also restores the fit
     * flags. The pan is left as it was.
     */
    public void scale(float value)
    {
        if (mBitmap != null) {
            mCurrentScale *= value;
            if (mCurrentScale > 1.0f) {
                mIsFitLeft = false;
                mIsFitRight = false;
                if (mCurrentScale > MAX_SCALE) {
                    mCurrentScale = MAX_SCALE;
                }
            } else {
                mCurrentScale = 1.0f;
                mIsFitLeft = true;
                mIsFitRight = true;
                mIsOutOfViewHeight = false;
            }
            applyCurrentTransform();
        }
    }

    public void showErrorMessage(int id)
    {
        hideLoadingIndicator();
        mImageView.setVisibility(View.GONE);
        mErrorLoadingImageView.setVisibility(View.VISIBLE);
    }

    public void showImageView()
    {
        hideLoadingIndicator();
        mImageView.setVisibility(View.VISIBLE);
        mErrorLoadingImageView.setVisibility(View.GONE);
    }

    /**
     * Each call starts a new endlessly repeating rotation on newer platforms; hideLoadingIndicator
     * clears it.
     */
    public void showLoadingIndicator()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), RR.anim("gree_rotate"));
            anim.setRepeatCount(Animation.INFINITE);
            mLoadingIndicator.startAnimation(anim);
        }
        mLoadingIndicator.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.GONE);
        mErrorLoadingImageView.setVisibility(View.GONE);
    }

    /**
     * Adds the drag to the pan, limited on each axis to half the amount by which the scaled bitmap
     * exceeds the view. Example: a 540-wide bitmap at fit scale 1.6 and zoom 2 is 1728 wide; in a
     * 1080 view the limit is (1728-1080)/2 = 324, so mCurrentX stays within [-324, 324].
     */
    public void translate(float x, float y)
    {
        if (mBitmap != null) {
            float maxTranslateX = ((float)mBitmap.getWidth() * mInitialScale * mCurrentScale - (float)getWidth()) * 0.5f;
            if (maxTranslateX > 0) {
                mCurrentX += x;
                if (mCurrentX >= maxTranslateX) {
                    mCurrentX = maxTranslateX;
                    // Reaching the positive limit pins the left edge of the image to the view, so a
                    // further drag can pass to the parent; a drag back inside the limits clears
                    // the flags.
                    mIsFitLeft = true;
                } else if (mCurrentX <= -maxTranslateX) {
                    mCurrentX = -maxTranslateX;
                    mIsFitRight = true;
                } else {
                    mIsFitLeft = false;
                    mIsFitRight = false;
                }
            } else {
                // No room on this axis: the image stays centered and the drag is ignored.
                mCurrentX = 0;
            }
            float maxTranslateY = ((float)mBitmap.getHeight() * mInitialScale * mCurrentScale - (float)getHeight()) * 0.5f;
            if (maxTranslateY > 0) {
                mCurrentY += y;
                if (mCurrentY > maxTranslateY) {
                    mCurrentY = maxTranslateY;
                } else if (mCurrentY < -maxTranslateY) {
                    mCurrentY = -maxTranslateY;
                } else {
                    mIsOutOfViewHeight = true;
                }
            } else {
                // When the scaled image fits vertically it stays centered and the out-of-height
                // flag is cleared.
                mCurrentY = 0;
                mIsOutOfViewHeight = false;
            }

            applyCurrentTransform();
        }
    }

    /**
     * Writes the bitmap it was given to a timestamped JPEG, registers the file with the media
     * library and reports the result in a notification; getContext here is the enclosing view's
     * context.
     */
    private class ImageSaveTask implements Runnable
    {
        private static final int COMPRESS_QUALITY = 100;
        private static final int CONTENT_VALUES_SIZE = 5;
        private Bitmap mBitmap = null;

        public ImageSaveTask(Bitmap bitmap)
        {
            mBitmap = bitmap;
        }

        /**
         * Returns false only when opening or writing the file throws; the stream is closed in
         * finally either way. Files go to a download folder under external storage when it is
         * mounted, otherwise under the data directory.
         */
        private boolean save()
        {
            final String rootPath;
            if(Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                rootPath = Environment.getDataDirectory().getAbsolutePath();
            }
            File path = new File(rootPath + "/download/");
            // The mkdirs result is not checked; a folder that could not be created surfaces as
            // FileNotFoundException when the stream opens.
            path.mkdirs();

            long date = System.currentTimeMillis();
            // kk is the 1-24 hour field; the name carries the time down to the second.
            String name = DateFormat.format("yyyy-MM-dd_kk.mm.ss", date).toString() + ".jpg";

            String fullPath = path.getAbsolutePath() + "/" + name;
            try {
                FileOutputStream outStream = new FileOutputStream(fullPath);
                try {
                    // Quality 100 is the highest JPEG setting.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, outStream);
                    outStream.flush();
                } finally {
                    outStream.close();
                }
            } catch (FileNotFoundException e) {
                GLog.printStackTrace(LOG_TAG, e);
                return false;
            } catch (IOException e) {
                GLog.printStackTrace(LOG_TAG, e);
                return false;
            }

            // Capacity matches the five keys put below.
            ContentValues values = new ContentValues(CONTENT_VALUES_SIZE);
            values.put("_display_name", name);
            values.put("title", name);
            values.put("date_added", Long.valueOf(date));
            values.put("mime_type", "image/jpeg");
            values.put("_data", fullPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since API 29 the media store takes no file path (_data); the scanner adds the file.
                MediaScannerConnection.scanFile(getContext(), new String[] {fullPath}, new String[] {"image/jpeg"}, null);
            } else {
                // Before API 29 the row, file path included, is inserted directly into the
                // external images table.
                getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            return true;
        }

        /**
         * Cancels the previous save notification, saves, then posts one notification under the
         * same id whose text is the success or failure string.
         */
        @Override
        public void run()
        {
            final Context context = getContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(RR.integer("gree_notification_id_downloaded"));
            boolean success = save();
            Resources resources = context.getResources();
            String message = resources.getString(success ? RR.string("gree_image_view_download_complete_message")
                    : RR.string("gree_image_view_download_failure_message"));
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is LOG_TAG; creating a channel that already exists does not
                // duplicate it, so this can run on every save.
                notificationManager.createNotificationChannel(new NotificationChannel(LOG_TAG, "GREE", NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, LOG_TAG);
            } else {
                builder = new Notification.Builder(context);
            }
            // The content intent wraps an empty Intent; FLAG_IMMUTABLE gives the explicit
            // mutability flag that newer platforms require for a PendingIntent.
            Notification notification = builder.setSmallIcon(RR.drawable("gree_stat_sys_download_anim0")).setTicker(message)
                    .setWhen(System.currentTimeMillis()).setContentTitle("GREE").setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)).build();
            // FLAG_AUTO_CANCEL makes a tap on the notification dismiss it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(RR.integer("gree_notification_id_downloaded"), notification);
        }
    }

    /**
     * Download task run by the executor with one URL parameter: the pre step cancels the previous
     * download and clears the view, the background step fetches and decodes, and the post step
     * shows either the bitmap or the error image.
     */
    class ImageDownloadTask extends Task<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            try
            {
                HttpResponse response = requestImageData(new URI(params[0]));
                // Any status of 404 or higher yields null, which the post step shows as the error
                // image.
                if (response.getStatusLine().getStatusCode() >= 404) {
                    return null;
                }
                InputStream stream = response.getEntity().getContent();
                // decodeStream returns null for data it cannot decode, which also leads to the
                // error image.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                return bitmap;
            } catch (ClientProtocolException e) {
                GLog.printStackTrace(LOG_TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(LOG_TAG, e);
            } catch (URISyntaxException e) {
                GLog.printStackTrace(LOG_TAG, e);
            }

            // Each caught exception is logged and falls through to this null.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (result == null) {
                showErrorMessage(RR.string("gree_image_view_failed_to_download_the_photo"));
            } else {
                // Only a successful result replaces mBitmap; resetTransform then fits it to the
                // view's current size.
                mBitmap = result;
                mImageView.setImageBitmap(mBitmap);
                showImageView();
                resetTransform();
            }
        }

        @Override
        protected void onCancelled(Bitmap result)
        {
            // Frees the bitmap a cancelled download produced, if any.
            if (result != null) {
                result.recycle();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // A newer download cancels the one still running, so its late result is dropped
            // instead of replacing this one's.
            if (mDownloadTask != null) {
                mDownloadTask.cancel(true);
            }
            mDownloadTask = this;
            showLoadingIndicator();
            // This recycles the previous bitmap, so mBitmap stays null until the post step, and
            // zoom and pan calls do nothing meanwhile.
            clearImage();
        }

    }

}
