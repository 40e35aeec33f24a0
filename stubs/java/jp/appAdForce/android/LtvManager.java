// Stand-in for the ad-tracking SDK's LtvManager (jp.appAdForce.android), which is not to be had here.
// Only the members the app calls; it sends nothing and only logs what it was asked.
package jp.appAdForce.android;

import android.util.Log;

public class LtvManager {
	public LtvManager(AdManager adManager) {
	}

	public void setLtvCookie() {
		Log.i(AdManager.TAG, "setLtvCookie");
	}
}
