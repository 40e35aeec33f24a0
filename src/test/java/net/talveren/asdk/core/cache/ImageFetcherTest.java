package net.talveren.asdk.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClientTest;
import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {
    @Test
    public void loadsABitmapFromTheServerIntoAnImageView() throws Exception {
        new JsonClientTest().setUp();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        Injector.getInstance(ImageFetcher.class).loadImage(Url.getGamesUrl() + "core/image/10x10/3366cc.png", view, 0, 20, 20);

        Bitmap bitmap = null;
        for (int i = 0; i < 500 && bitmap == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Drawable drawable = view.getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        }
        assertTrue(bitmap != null);
        assertEquals(20, bitmap.getWidth());
        assertEquals(0xff3366cc, bitmap.getPixel(10, 10));
    }
}
