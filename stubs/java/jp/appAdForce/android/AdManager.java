// Stand-in for the ad-tracking SDK's AdManager (jp.appAdForce.android), which is not to be had here.
// Only the members the app calls; it sends nothing and only logs what it was asked.
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager {
	static final String TAG = "AdTracking";

	public AdManager(Context context) {
	}

	public void setUrlScheme(Intent intent) {
		Log.i(TAG, "setUrlScheme " + (intent == null ? null : intent.getData()));
	}

	public void sendConversion(String url) {
		Log.i(TAG, "sendConversion " + url);
	}
}
