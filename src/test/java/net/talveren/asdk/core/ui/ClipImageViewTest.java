/*
 * Checks ClipImageView's circle clipping, and that ConfigChangeListeningLayout passes a
 * configuration change to its listener. Native graphics mode lets pixel colours and alpha be read
 * from the bitmap the view holds.
 */
package net.talveren.asdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImageViewTest {

    @Test
    public void drawsTheImageClippedToACircle() {
        ClipImageView view = new ClipImageView(RuntimeEnvironment.getApplication());
        // The round ratio is set before the image is given.
        view.setRoundRatio(ClipImageView.TYPE.CIRCLE);
        // A 120x80 blue source gives a shown bitmap of 80x80, the shorter side. It is blue at the
        // centre (40,40) and fully transparent at corner pixel (1,1), outside the circle.
        Bitmap source = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        view.setImageBitmap(source);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth());
        assertEquals(80, shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(40, 40));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
    }

    @Test
    public void configChangeListeningLayoutTellsItsListener() {
        ConfigChangeListeningLayout layout = new ConfigChangeListeningLayout(RuntimeEnvironment.getApplication(), null);
        final Configuration[] told = new Configuration[1];
        layout.addOnConfigurationChangedListener(new ConfigChangeListeningLayout.OnConfigurationChangedListener() {
            public void onChanged(Configuration config) {
                told[0] = config;
            }
        });
        // A copy of the app's current configuration, changed only to landscape.
        Configuration landscape = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Dispatched straight to the layout. The listener must receive a configuration whose
        // orientation is landscape.
        layout.dispatchConfigurationChanged(landscape);
        assertNotNull(told[0]);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, told[0].orientation);
    }
}
