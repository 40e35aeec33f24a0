/*
 * UI-thread task posted by NaviBarView.postNaviHeight. It sets the navigation container to the
 * reduced height from ButtonLoadWaiter and passes the same height to the activity's bottom margin.
 */
package jp.co.norvitra.millionliveapk;

import android.widget.RelativeLayout;

class NaviHeightRunnable implements Runnable {
	final NaviBarView navi;
	final int height;
	final MainActivity activity;
	
	NaviHeightRunnable(NaviBarView navi, int height, MainActivity activity) {
		this.navi = navi;
		this.height = height;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// The container must sit inside a RelativeLayout, or this cast fails.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)navi.container.getLayoutParams();
   	  	DebugLog.log("setNaviHeight() ["+params.width+","+params.height+"] -> ["+params.width+","+height+"]");
		// 必要な場合のみ更新する
		if (params.height != height) {
			params.height = height;
			navi.container.setLayoutParams(params);
		}
		// The bottom margin is applied even when the height is unchanged.
		activity.setBottomMargin(height);
	}
}
