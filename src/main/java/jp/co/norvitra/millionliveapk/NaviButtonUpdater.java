/*
 * UI-thread task that applies a computed size to one NaviButton and shows its image. A positive
 * resourceId wins, then a downloaded drawable; with neither, the button is hidden and its size is
 * left unchanged.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;
import android.widget.LinearLayout;

class NaviButtonUpdater implements Runnable {
	final NaviButton button;
	final int height;
	final int width;
	
	/**
	 * The constructor takes height before width; callers must pass them in that order.
	 */
	NaviButtonUpdater(NaviButton button, int height, int width) {
		this.button = button;
		this.height = height;
		this.width = width;
	}
	
	private void applyLayoutSize() {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)button.getLayoutParams();
		// Layout params are reassigned only when the size differs, which avoids an extra layout
		// pass.
		if ((layoutParams.height != this.height) || (layoutParams.width != this.width)) {
			layoutParams.width = this.width;
			layoutParams.height = this.height;
			button.self.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void run() {
		if (button.resourceId > 0) {
			applyLayoutSize();
			button.setImageResource(button.resourceId);
			button.setVisibility(View.VISIBLE);
		} else if (button.drawable != null) {
			applyLayoutSize();
			button.setImageDrawable(button.drawable);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}
}
