package net.talveren.asdk.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures what a view shows.
 */
public class ScreenShot {

    /**
     * Draws the view into a new bitmap of its size; null when the view has not been laid out.
     */
    public static Bitmap capture(View view) {
        // A bitmap cannot have a zero width or height: createBitmap throws for one. A view not yet
        // laid out has size 0.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 takes 4 bytes a pixel, so a 1080x1920 view needs about 8 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
