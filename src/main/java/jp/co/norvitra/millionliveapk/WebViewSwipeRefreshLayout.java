/*
 * Pull-to-refresh layout around the web view. A pull starts only from a single finger, only while
 * the page is scrolled to its top, and only when MainActivity hasn't locked it. touchArmed marks a
 * gesture begun under those rules, and pulling tells refreshWebView a drag is underway.
 * refreshLocked holds off new gestures until hideProgress unlocks them.
 */
package jp.co.norvitra.millionliveapk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.lang.reflect.Field;

public class WebViewSwipeRefreshLayout extends SwipeRefreshLayout {
	WebView webView;
	boolean	touchArmed = false;
	boolean pulling = false;
	boolean refreshLocked = false;
	
	public WebViewSwipeRefreshLayout(Context context) {
		super(context);
		clearWebView();
	}

	public WebViewSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearWebView();
	}

	private void clearWebView() {
		webView = null;
	}
	
	public void setRefreshLocked(boolean lock) {
		refreshLocked = lock;
		touchArmed = false;
	}
	
	@Override
	public boolean canChildScrollUp() {
		// With a web view set, the child counts as scrollable whenever scrollY is above 0.
		return ( webView != null ) ? ( webView.getScrollY() > 0 ) : super.canChildScrollUp();
	}
	
	public boolean isPulling() {
		return pulling;
	}

	public void clearPulling() {
		pulling = false;
	}
	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Arms on a single-finger down or cancel while unlocked; any multi-finger event, or the
		// lock, disarms. pulling is reset on every intercept.
		if (ev.getPointerCount() == 1 && !refreshLocked) {
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_CANCEL)) {
				touchArmed = true;
			}
		} else {
			touchArmed = false;
		}
	    pulling = false;
		return super.onInterceptTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		// An unarmed gesture is never passed to the base class, so it can't start a refresh.
		if (touchArmed) {
			if (ev.getPointerCount() == 1) {
				int action = ev.getAction() & MotionEvent.ACTION_MASK;
				if (action == MotionEvent.ACTION_UP) {
					touchArmed = false;
					pulling = false;
				}
				else if (action == MotionEvent.ACTION_MOVE) {
					pulling = true;
				}
				else{
					pulling = false;
				}
				ret = super.onTouchEvent(ev);
			} else {
				// Multi-touch cancels the pull gesture
				setEnabled(false);
				// Turning refreshing on and then off while disabled removes the half-pulled
				// indicator.
				setRefreshing(true);
				setRefreshing(false);
				touchArmed = false;
				pulling = false;
				setEnabled(true);
			}
		}
		else{
			pulling = false;
		}
		return ret;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	/**
	 * The pull distance in pixels that starts a refresh. The support library of this build keeps it
	 * in a private field and only fills it in while it is unset, so it is set there.
	 */
	public void setDistanceToTriggerSync(int distance) {
		try {
			Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
			field.setAccessible(true);
			// The field holds a float, so the int pixel count is stored as a float. If the lookup
			// fails, the library's own distance stays in effect.
			field.setFloat(this, distance);
		} catch (Exception e) {
			DebugLog.log("setDistanceToTriggerSync: " + e);
		}
	}
}
