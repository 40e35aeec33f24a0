/*
 * Crops any bitmap set on it to a centred square and masks that square to a rectangle, rounded
 * rectangle or circle, as chosen through setRoundRatio. The default shape is a plain rectangle.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClipImageView extends ImageView {

	enum TYPE { 
		CIRCLE,
		ROUND_RECT,
		RECT
	};
	
	private int mRoundRatio = 2; 
	private TYPE mType = TYPE.RECT;
	
	
	public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ClipImageView(Context context) {
		super(context);
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The square's side is the shorter edge, so a 200x100 bitmap gives 100.
		int size = width > height ? height : width;
		Bitmap clipped = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clipped);			
		final Paint paint = new Paint();
		final Rect rect = new Rect(0,  0, size, size);
		final RectF rectF = new RectF(rect);
		
		// Corner radius; zero for a plain rectangle
		float roundPx = mType == TYPE.RECT ? 0 : (float)(size / mRoundRatio);
	    
	    paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		
		// Draws an opaque mask, so that SRC_IN below keeps bitmap pixels only inside it and leaves
		// the rounded-off corners transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// These offsets centre the crop: for 200x100, left = 50 and top = 0, so the source rect
		// spans 50..150 by 0..100.
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, size + left, size + top), rect, paint);
		
		super.setImageBitmap(clipped);
	}
	
	protected void setRoundRatio(TYPE type) {
		if (type == TYPE.CIRCLE) {
			mRoundRatio = 2;
			mType = TYPE.CIRCLE;
		} else if (type == TYPE.ROUND_RECT) {
			// The radius is size / ratio in integer division. Ratio 6 gives slightly rounded
			// corners, and ratio 2 gives half the side, which makes a full circle.
			mRoundRatio = 6;
			mType = TYPE.ROUND_RECT;
		} else {
			// mRoundRatio is left unchanged here because RECT forces the radius to zero.
			mType = TYPE.RECT;
		}
	}
}
