/*
 * Robolectric tests, with native graphics so that pixels can be read, that load one served image
 * into an ImageView through ImageFetcher. The image is loaded from the Injector instance, again
 * after clearBitmap on the view's parent, and from a fetcher built directly. Each test waits on
 * shown, which polls until the view holds a BitmapDrawable with a bitmap and then returns that
 * bitmap.
 */
package net.talveren.asdk.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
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
    private static final String IMAGE = "core/image/10x10/3366cc.png";

    @Test
    public void loadsABitmapFromTheServerIntoAnImageView() throws Exception {
        PlatformServer.start();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // The trailing 20, 20 are the requested size; the test then expects width 20 even though
        // the path names a 10x10 image.
        Injector.getInstance(ImageFetcher.class).loadImage(Url.getGamesUrl() + IMAGE, view, 0, 20, 20);

        Bitmap bitmap = shown(view);
        assertEquals(20, bitmap.getWidth());
        // The centre pixel must carry the colour the path names, fully opaque.
        assertEquals(0xff3366cc, bitmap.getPixel(10, 10));
    }

    @Test
    public void loadsAgainAfterClearBitmap() throws Exception {
        PlatformServer.start();
        FrameLayout screen = new FrameLayout(RuntimeEnvironment.getApplication());
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        screen.addView(view);
        ImageFetcher fetcher = Injector.getInstance(ImageFetcher.class);
        fetcher.loadImage(Url.getGamesUrl() + IMAGE, view, 0, 20, 20);
        shown(view);

        // Called on the FrameLayout that holds the view, not on the ImageView itself.
        fetcher.clearBitmap(screen);
        fetcher.loadImage(Url.getGamesUrl() + IMAGE, view, 0, 20, 20);

        // Whatever clearing did to the first bitmap must not carry over: the second load has to
        // display a bitmap that is not recycled.
        assertFalse(shown(view).isRecycled());
    }

    @Test
    public void loadsWithoutAnImageCache() throws Exception {
        PlatformServer.start();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // Built from a Context alone instead of taken from Injector; the test passes as long as
        // shown returns.
        new ImageFetcher(RuntimeEnvironment.getApplication()).loadImage(Url.getGamesUrl() + IMAGE, view, 0, 20, 20);

        shown(view);
    }

    private static Bitmap shown(ImageView view) throws InterruptedException {
        SignedIn.await(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
