/*
 * Draws the source through a rounded-rectangle mask into a new ARGB_8888 bitmap of the same size;
 * the source bitmap is only read.
 */
package net.talveren.asdk.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * A copy of a bitmap with its corners rounded (radius: a tenth of the shorter side).
 */
public class RoundCornerImage {
    private final Bitmap mSource;

    public RoundCornerImage(Bitmap source) {
        mSource = source;
    }

    public Bitmap getRoundedBitmap() {
        // With no source there is nothing to round, so null comes back.
        if (mSource == null) {
            return null;
        }
        int width = mSource.getWidth();
        int height = mSource.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Worked example: a 200x100 source gets a radius of 100 / 10 = 10 px.
        float radius = Math.min(width, height) / 10f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was painted, so the
        // rectangle must be drawn first and the corners outside it stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mSource, 0, 0, paint);
        return output;
    }
}
