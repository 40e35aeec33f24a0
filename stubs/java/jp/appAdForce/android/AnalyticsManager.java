// Stand-in for the ad-tracking SDK's AnalyticsManager (jp.appAdForce.android), which is not to be had here.
// Only the members the app calls; it sends nothing and only logs what it was asked.
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {
	public static void sendStartSession(Context context) {
		Log.i(AdManager.TAG, "sendStartSession");
	}

	public static void sendEvent(Context context, String eventName, String action, String label,
			String orderId, String sku, double price, int quantity, String currency) {
		Log.i(AdManager.TAG, "sendEvent " + eventName + " " + action + " " + label + " " + orderId + " "
				+ sku + " " + price + " " + quantity + " " + currency);
	}
}
