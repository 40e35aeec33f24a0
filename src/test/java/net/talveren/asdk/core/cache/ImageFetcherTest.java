package net.talveren.asdk.core.cache;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {
    @Test
    public void loadsABitmapFromTheServerIntoAnImageView() throws Exception {
        PlatformServer.start();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        Injector.getInstance(ImageFetcher.class).loadImage(Url.getGamesUrl() + "core/image/10x10/3366cc.png", view, 0, 20, 20);

        SignedIn.await(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(20, bitmap.getWidth());
        assertEquals(0xff3366cc, bitmap.getPixel(10, 10));
    }
}
