package net.talveren.asdk.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.iharder.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base Dialog class that posts its parameters to a service page
 * 
 */
public abstract class AbsServiceDialog extends AuthorizableDialog {
	
	private static final String TAG = "AbsServiceDialog";
	/** rate of compress of Bitmap */
	private static final int BITMAP_COMPRESS_QUALITY = 100;

	/** POST data */
	private Map<String, Object> mParams = null;
	
	// ========================================
	// =====  Inner Class
	// ========================================

	/**
	 * WebViewClient for the WebView to be shown in the Dialog
	 *
	 */
	private class ServiceDialogWebViewClient extends PopupDialogWebViewClient {

		public ServiceDialogWebViewClient(Context context) {
			super(context);
		}

		@Override
		protected void onDialogClose(String url) {
			// nothing to do on close
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			super.onPageStarted(webView, url, favicon);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	// ========================================
	// =====  Constructor
	// ========================================

	/**
	 * Constructor with Context
	 *
	 * @param context Context to run Dialog
	 */
	public AbsServiceDialog(Context context) {
		super(context);
	}

	// ========================================
	// =====  Protected Method
	// ========================================

	@Override
	protected void setParams(TreeMap<String, Object> params) {
		// The first map passed in is kept by reference, not copied; later calls merge into it, so
		// a repeated key takes the newest value.
		if (mParams == null) {
			mParams = params;
		} else {
			for (Entry<String, Object> e : params.entrySet()) {
				mParams.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Throws if called before setParams, since mParams stays null until then.
	 */
	protected void addParam(String key, Object value) {
		mParams.put(key, value);
	}

	@Override
	protected void createWebViewClient() {
		setWebViewClient(new ServiceDialogWebViewClient(getContext()));
		ProgressBar indicator = (ProgressBar)this.findViewById(RR.id("gree_popup_dialog_loading_indicator"));
		setWebChromeClient(new PopupDialogWebViewChromeClient(indicator));
	}

	@Override
	protected void onShow() {
		// Post data is rebuilt on every show, so parameters added after the previous show are
		// included.
		setPostData(buildPostData());
	}

	/**
	 * Yields "app_id=<id>" followed by "&key=value" for each parameter whose converted value is
	 * non-empty; only values are URL-encoded, keys are appended as given.
	 */
	protected String buildPostData() {
		 StringBuilder sb = new StringBuilder();
		 sb.append ("app_id=").append(Core.getAppId());

		 if (mParams == null) {
			 return sb.toString();
		 }

		 try {
			 for (Entry<String, Object> e : mParams.entrySet()) {
				 String key = e.getKey();
				 String value = convertToString(e.getValue());
				 // Null and empty values are dropped entirely, so an empty array or an empty
				 // JSONObject sends no key at all.
				 if (value != null && value.length() > 0) {
					 sb.append ("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
				 }
			 }
		 } catch (UnsupportedEncodingException e) {
		 	GLog.printStackTrace(TAG, e);
		 }
		 return sb.toString();
	}

	@Override
	protected void clearParams() {
		// Bitmaps are recycled here, so callers must not reuse a Bitmap after passing it as a
		// parameter.
		super.clearParams();
		if (mParams != null) {
			// recycle all the bitmaps if exist.
			Set<String> keys = mParams.keySet();
			for(String key : keys) {
				Object value = mParams.get(key);
				if(value instanceof Bitmap) {					
					Bitmap.class.cast(value).recycle();
				}
			}
			// Setting the map to null makes the next setParams adopt a fresh map instead of
			// merging.
			mParams = null;
		}
	}
	
	// ========================================
	// =====  Private Method
	// ========================================

	 /**
	 * Converts parameter data to String type
	 *
	 * @param data
	 *            parameter value to convert
	 */
	private String convertToString(Object data) {

		String dataString = "";
		if (data instanceof Bitmap) {
			// Bitmap -> Base64 String
			dataString = getBase64String((Bitmap) data);

		} else if (data instanceof String[]) {
			// String array("String","String",..,"String")->
			// "String,String,..,String"
			String[] strings = (String[]) data;
			// An empty array gives "", which buildPostData then omits. Null or empty elements
			// still add their comma, so {"a",null,"b"} becomes "a,,b" and {null,"b"} ",b".
			if (strings.length != 0) {
				StringBuilder dataStringBuilder = new StringBuilder("");
				if (strings[0] != null) {
					dataStringBuilder.append(strings[0]);
				}
				for (int i = 1; i < strings.length; i++) {
					dataStringBuilder.append(",");
					if (strings[i] != null && strings[i].length() != 0) {
						dataStringBuilder.append(strings[i]);
					}
				}
				dataString = dataStringBuilder.toString();
			}

		} else if (data instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) data;
			JSONArray array = new JSONArray();
			int length = jsonObject.length();
			// A non-empty object is sent wrapped in a one-element array, e.g. {"k":1} becomes
			// [{"k":1}].
			if (length > 0) {
				array.put(jsonObject);
				dataString = array.toString();
			}
		} else {
			// Any type other than String makes this cast throw; the exception is logged and the
			// value stays "", so the parameter is dropped. A null value casts to null and is
			// likewise dropped.
			try {
				dataString = (String) data;
			} catch (Exception e) {
				GLog.printStackTrace(TAG, e);
			}
		}

		return dataString;
	}

	/**
	 * Convert a Bitmap to Base64 String
	 *
	 * @param image
	 *            Bitmap data to convert
	 * @return Base64 String representing an image
	 */
	private static String getBase64String(Bitmap image) {

		if(null == image) {
			return "";
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The image is always re-encoded as JPEG at maximum quality, so any transparency is lost.
		image.compress(Bitmap.CompressFormat.JPEG, BITMAP_COMPRESS_QUALITY, os);
		return Base64.encodeBytes(os.toByteArray());

	}

}
