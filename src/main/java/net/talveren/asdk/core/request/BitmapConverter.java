/*
 * Decodes the body with BitmapFactory; a null body, or bytes it cannot decode, give a null Bitmap.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapConverter extends BaseConverter<Bitmap> {

    @Override
    protected Bitmap byteToTarget(byte[] body) {
        Bitmap image = null;
        if (body != null) {
            image = BitmapFactory.decodeByteArray(body, 0, body.length);
        }
        return image;
    }

}
