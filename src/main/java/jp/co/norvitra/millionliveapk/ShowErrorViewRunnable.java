/*
 * UI-thread task run after a load error. It shows the web view that onPageStarted hid and hides
 * the progress indicator, so the error page is visible.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;
import android.webkit.WebView;

class ShowErrorViewRunnable implements Runnable {
	final MainWebViewClient owner;
	final WebView view;
	
	ShowErrorViewRunnable(MainWebViewClient owner, WebView view) {
		this.owner = owner;
		this.view = view;
	}
	
	@Override
	public void run() {
		view.setVisibility(View.VISIBLE);
		MainActivity.hideProgress();
	}
}
