/*
 * Frame layout that passes each configuration change, after the superclass has handled it, to a
 * single registered listener.
 */
package net.talveren.asdk.core.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConfigChangeListeningLayout extends FrameLayout {
	public interface OnConfigurationChangedListener {		
		public void onChanged(Configuration config);
	}
	
	private OnConfigurationChangedListener mOnChangedListener;
	
	/**
	 * Only one listener is held, so each call replaces the previous one and null removes it.
	 */
	public void addOnConfigurationChangedListener(OnConfigurationChangedListener l) {
		mOnChangedListener = l;
	}

	public ConfigChangeListeningLayout(Context context, AttributeSet attrs) { super(context, attrs); }
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With no listener set, the change only goes through the superclass handling.
		if(mOnChangedListener != null) {
			mOnChangedListener.onChanged(newConfig);
		}
	}
}
