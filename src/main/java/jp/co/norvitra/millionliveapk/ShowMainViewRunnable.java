/*
 * UI-thread task that shows the loading spinner and, unless the position is UnDisplayed, places
 * the top progress bar in the content layout with the given layout params.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;
import android.widget.RelativeLayout;

class ShowMainViewRunnable implements Runnable {
	final MainActivity activity;
	final MainActivity.ProgressPosition state;
	final RelativeLayout.LayoutParams params;
	
	ShowMainViewRunnable(MainActivity activity, MainActivity.ProgressPosition state, RelativeLayout.LayoutParams params) {
		this.activity = activity;
		this.state = state;
		this.params = params;
	}
	
	@Override
	public void run() {
		if ( this.state != MainActivity.ProgressPosition.UnDisplayed ) {
			// addView throws for a child that already has a parent, so removing it first lets the
			// same bar be added again with new params.
			activity.contentLayout.removeView(activity.topProgressBar);
			activity.contentLayout.addView(activity.topProgressBar, params);
			activity.topProgressBar.setVisibility(View.VISIBLE);
		}

		activity.loadingProgressBar.setVisibility(View.VISIBLE);
	}
}
