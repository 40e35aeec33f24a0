/*
 * Bottom navigation bar holding six NaviButton views, found in an inflated layout by the ids in
 * buttonNames. setButtonParams applies each button's link, image and sound settings, then starts a
 * ButtonLoadWaiter thread. That thread waits for the image loads and fills the parallel sizes
 * array. It posts a reduced bar height back through postNaviHeight. The container's width and
 * height also serve as the target size for image subsampling.
 */
package jp.co.norvitra.millionliveapk;

import android.view.View;
import android.widget.LinearLayout;

import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;

public class NaviBarView extends WebViewAppCustomBarBase {
	/**
	 * index picks slot 0 to 5; a null url or imageUrl leaves that setting unchanged, and both null
	 * hides the button.
	 */
	public static class ButtonParams {
		public int index;
		public String url;
		public String imageUrl;
		public String seName;
		public ButtonParams(int index, String url, String imageUrl, String seName) {
			this.index = index;
			this.url = url;
			this.imageUrl = imageUrl;
			this.seName = seName;
		}
	}
	
	/**
	 * sizes[i] holds the computed size for buttons[i]; ButtonLoadWaiter writes it.
	 */
	class ButtonSize {
		public int width;
		public int height;
		public ButtonSize() {
			width = height = 0;
		}
	}
	

	/**
	 * Position i maps to buttons[i] and sizes[i]; initView reads exactly six entries.
	 */
	static final String[] buttonNames = {
			"menu_button_00",
			"menu_button_01",
			"menu_button_02",
			"menu_button_03",
			"menu_button_04",
			"menu_button_05",			
		
	};
	NaviButton[] buttons = null;
	ButtonSize[] sizes = null;
	LinearLayout container = null;
	
	public NaviBarView(MainActivity activity) {
		super(activity);
		initView(activity);
	}
	
	/**
	 * Called from the waiter thread, so the layout change is handed to the UI thread.
	 */
	void postNaviHeight(final MainActivity activity, final int height) {
		activity.runOnUiThread(new NaviHeightRunnable(this, height, activity));
	}
	
	public void initView(MainActivity activity) {
		int layoutId = ResourceUtil.getResourceId(activity, "layout", "navigation_layout");
		View naviView = inflate(getContext(), layoutId, null);
		this.addView(naviView);
		
		int linearId = ResourceUtil.getResourceId(activity, "id", "navi_linear_layout");
		this.container = (LinearLayout)naviView.findViewById(linearId);

		buttons = new NaviButton[6];
		sizes = new ButtonSize[6];
		for (int i=0; i<buttons.length; ++i) {
			int id = ResourceUtil.getResourceId(activity, "id", buttonNames[i]);
			buttons[i] = (NaviButton)findViewById(id);
			DebugLog.log("button["+i+"] " + (buttons[i] == null ? "null" : buttons[i].toString()));
			// A button id missing from the layout leaves buttons[i] null, so this call throws.
			buttons[i].attach(activity, this);
			sizes[i] = new ButtonSize(); 
		}
	}
	
	/**
	 * ボタンの設定
	 */
	public void setButtonParams(MainActivity activity, ButtonParams[] params) {
		DebugLog.log("setButtonParams["+this.buttons + "]["+params+"]");

		// Either array being null returns before any change, and no waiter thread starts.
		if ((buttons == null) || (params == null))
			return;
		
		DebugLog.log("setButtonParams():" + params.length);
		for (int i = 0; i < params.length; ++i) {
			if (params[i] == null) {
				continue; // an entry whose JSON did not parse; on the UI thread it would end the app, where the page bridge only reported it
			}
			int no = params[i].index;
			// An out-of-range index such as -1 or 6 is skipped without touching any button.
			if ((no < 0) || (buttons.length <= no)) {
				continue;
			}
			String url = params[i].url;
			String imageUrl = params[i].imageUrl;
			String seName = params[i].seName;
			NaviButton button = buttons[no];
			button.setSEName(seName);
			// When only url is given, the button keeps its current image and visibility.
			if ((url == null) && (imageUrl == null)) {
				button.setImage(null);
				button.setVisibility(View.GONE);
			} else {
				if (url != null) {
					button.setUrl(url);
				}
				if (imageUrl != null) {
					button.setImage(imageUrl);
					button.setVisibility(View.VISIBLE);
				}
			}
			
			DebugLog.log("button["+no+"] (" + buttons[no].getWidth() + "," + buttons[no].getHeight() + ")");
		}
		
		// A new waiter thread starts after every call that passes the null check, even when params
		// is empty.
		new Thread(new ButtonLoadWaiter(this, activity)).start();
	}

	@Override
	public void onPageLoadError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onPageLoadFinished(String url) {
	}

	@Override
	public void onPageLoadStarted(String url) {
	}

	/**
	 * Returns 0 before the container exists; ImageLoadTask divides by these values.
	 */
	public int getNaviBarHeight() {
		return container != null? container.getHeight(): 0;
	}

	public int getNaviBarWidth() {
		return container != null? container.getWidth(): 0;
	}

}
