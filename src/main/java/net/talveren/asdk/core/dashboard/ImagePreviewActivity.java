/*
 * Previews an image and asks the user to accept or cancel it. The image URI comes from the "uri"
 * intent extra. OK returns that URI to the caller with RESULT_OK, and cancel returns
 * RESULT_CANCELED. Without the extra, the OK button is hidden. Each onStart reads the EXIF
 * orientation from the file, then decodes the image through ImageUploader and shows it.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;

import net.talveren.asdk.core.RR;

public class ImagePreviewActivity extends Activity {

    private ImageView mImageView = null;

    /**
     * Set only from the "uri" extra in onCreate; while it is null, onStart shows nothing.
     */
    Uri mUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(RR.layout("gree_image_preview"));

        mImageView = (ImageView) findViewById(RR.id("gree_image_preview"));

        final ImageButton ok = (ImageButton) findViewById(RR.id("gree_button_ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.setData(mUri);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        final ImageButton cancel = (ImageButton) findViewById(RR.id("gree_button_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("uri")) {
                mUri = intent.getParcelableExtra("uri");
            } else {
                // With no URI there is nothing to return, so only cancel is offered.
                ok.setVisibility(View.GONE);
            }
        } else {
            ok.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // This runs on every start, so the bitmap is decoded again each time the activity comes
        // back into view.
        if (mUri != null) {
            int orientation = 0;
            try {
                // The URI's path is handed to ExifInterface as a file path.
                ExifInterface exif = new ExifInterface(mUri.getPath());
                String value = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                if (value != null) {
                    orientation = Integer.parseInt(value);
                }
            } catch (IOException | NumberFormatException e) {}

            final ImageUploader uploader = new ImageUploader(this);
            // ImageData is an inner class, so it needs an ImageUploader instance to be created;
            // its bitmap becomes the preview.
            final ImageUploader.ImageData image = uploader.new ImageData(mUri, orientation);
            mImageView.setImageBitmap(image.mBitmap);
        }
    }

}
