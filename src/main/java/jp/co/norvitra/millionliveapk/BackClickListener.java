/*
 * Back-button tap handler that steps the top bar's history back one page, and does nothing when
 * there is no earlier page.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;

/**
 * 戻るボタンをタップしたら１つ前のページへ
 */
class BackClickListener implements View.OnClickListener {
	final TopBar topBar;

	BackClickListener(TopBar topBar) {
		this.topBar = topBar;
	}
	
	@Override
	public void onClick(View v) {
		if (topBar.canGoBack()) {
			topBar.goBack();
		}
	}
}
