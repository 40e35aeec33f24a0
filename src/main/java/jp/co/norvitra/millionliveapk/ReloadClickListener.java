/*
 * Sends every reload-button tap straight to the top bar's reload, with no state check.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;

/**
 * リロードボタンをタップしたら直前のページをロード
 */
class ReloadClickListener implements View.OnClickListener {
	final TopBar topBar;
	
	ReloadClickListener(TopBar topBar) {
		this.topBar = topBar;
	}

	@Override
	public void onClick(View v) {
		topBar.reload();
	}
}
