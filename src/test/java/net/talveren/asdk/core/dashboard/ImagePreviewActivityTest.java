/*
 * Writes a 60x40 red PNG to the cache directory and opens ImagePreviewActivity on its file URI
 * twice. It checks that the preview shows the decoded image, that OK returns the URI, and that
 * cancel returns nothing.
 */
package net.talveren.asdk.core.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.talveren.asdk.core.RR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewActivityTest {

    @Test
    public void showsTheImageAndReturnsTheUriOnOkOnly() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the pixel read back later is
            // exactly red.
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        // The URI reaches the activity under the "uri" extra key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class).putExtra("uri", uri);

        Activity ok = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) ok.findViewById(RR.id("gree_image_preview"))).getDrawable()).getBitmap();
        // Width 60 matches the file, so the preview shows the image at its own size.
        assertEquals(60, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(30, 20));
        ok.findViewById(RR.id("gree_button_ok")).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        // OK must return the same URI as the result intent's data.
        assertEquals(uri, shadowOf(ok).getResultIntent().getData());

        // A second activity is built from the same intent, so both paths see the same file.
        Activity cancel = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        cancel.findViewById(RR.id("gree_button_cancel")).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        // Cancel sets RESULT_CANCELED and leaves no result intent.
        assertNull(shadowOf(cancel).getResultIntent());
    }
}
