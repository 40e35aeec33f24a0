/*
 * UI-thread task that hides the loading spinner, collapses the top progress bar and detaches it
 * from the content layout; ShowMainViewRunnable can add it back.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;

class HideMainViewRunnable implements Runnable {
	final MainActivity activity;
	
	HideMainViewRunnable(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.loadingProgressBar.setVisibility(View.INVISIBLE);
		activity.topProgressBar.setVisibility(View.GONE);
		activity.contentLayout.removeView(activity.topProgressBar);
	}
}
