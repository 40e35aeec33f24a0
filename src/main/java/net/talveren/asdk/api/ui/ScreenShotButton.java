/*
 * An image button that, on tap, shows an AsyncErrorDialog when one is due. Otherwise it takes a
 * bitmap from the optional CustomScreenShot, or from a capture of the root view, and puts it under
 * "image" in a fresh params map. It hands the map to a ShareDialog, shows the dialog, and logs the
 * dialog's display URL. The dialog persists across taps.
 */
package net.talveren.asdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.util.TreeMap;

import net.talveren.asdk.api.ScreenShot;
import net.talveren.asdk.core.analytics.Logger;

public class ScreenShotButton extends ImageButton {
	ShareDialog mShareDialog;
	CustomScreenShot mCustomScreenShot = null;
	
	public ScreenShotButton(Context context) {
		super(context);
		init();
	}

	public ScreenShotButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScreenShotButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AsyncErrorDialog.shouldShowErrorDialog(getContext())) {
					new AsyncErrorDialog(getContext()).show();
				} else {
					TreeMap<String, Object> params = new TreeMap<String, Object>();
					// The dialog is built only on the first tap unless setShareDialog supplied one
					// earlier; later taps reuse it with new params.
					if (mShareDialog == null) {
						mShareDialog = new ShareDialog(getContext());
					}
					
					Bitmap image = null;
					if (mCustomScreenShot != null) {
						image = mCustomScreenShot.getCaptureImage();
					}
					// A null from the custom provider falls back to capturing the whole root view.
					params.put("image", image == null ? ScreenShot.capture(getRootView()) : image);
					mShareDialog.setParams(params);
					mShareDialog.show();
					Logger.recordLog("pg", mShareDialog.getDisplayUrl(), "", null);
				}
			}
		});
	}
	
	public ShareDialog getShareDialog() {
		return mShareDialog;
	}
	
	public void setCustomScreenShot(CustomScreenShot customScreenShot) {
		mCustomScreenShot = customScreenShot;
	}
	
	public void setShareDialog(ShareDialog shareDialog) {
		mShareDialog = shareDialog;
	}
	
	/**
	 * Returning null from getCaptureImage makes the button capture the root view instead.
	 */
	public interface CustomScreenShot {
		public Bitmap getCaptureImage();
	}
}
