/*
 * An ImageButton that tints its image by pressed state using the "press_color" color state list.
 * The list's id is looked up once and cached in a static field shared by all instances.
 */
package jp.co.norvitra.millionliveapk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class PressImageButton extends ImageButton {
	public PressImageButton( Context context )
    {
        super(context);
    }

	public PressImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PressImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    /**
     * Change button color when pressed.
     */
    static int pressColorId = -1;
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if(pressColorId == -1) {
        	pressColorId = ResourceUtil.getResourceId( getContext(), "color", "press_color" );
        }

        // Picks the colour for the current drawable state; a state the list doesn't cover falls
        // back to 0, which is fully transparent.
        ColorStateList colorList = getResources().getColorStateList(pressColorId);
        int defaultColor = 0; // 透明
        setColorFilter(colorList.getColorForState(getDrawableState(), defaultColor));

        invalidate();
    }    
}
