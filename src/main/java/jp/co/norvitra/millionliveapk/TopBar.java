/*
 * Top bar inflated from topbar_layout with back, reload and platform menu buttons. Each button is
 * wired to a listener that calls back into this bar. updateBackButton enables the back button only
 * while canGoBack reports history.
 */
package jp.co.norvitra.millionliveapk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;

public class TopBar extends WebViewAppCustomBarBase {
	ImageButton backButton = null;
	Activity activity = null;
	
	public TopBar(Context context) {
		super(context);
		initViews(context);	
	}
	
	private void initViews(Context context) 
	{
		int layoutId = ResourceUtil.getResourceId(context, "layout", "topbar_layout");
		View view = inflate(getContext(), layoutId, null);
		this.addView(view);
		
		int bbackId = ResourceUtil.getResourceId(context, "id", "top_btn_back");
		// All three ids must exist in topbar_layout; a missing one leaves findViewById returning
		// null, and setOnClickListener then throws.
		backButton = (ImageButton)findViewById(bbackId);
		backButton.setOnClickListener(new BackClickListener(this));
		
		int breloadId = ResourceUtil.getResourceId(context, "id", "top_btn_reload");
		ImageButton bReload = (ImageButton)findViewById(breloadId);
		bReload.setOnClickListener(new ReloadClickListener(this));
		
		int bgreeId = ResourceUtil.getResourceId(context, "id", "top_btn_PlatformMenu");
		ImageButton bGree = (ImageButton)findViewById(bgreeId);
		bGree.setOnClickListener(new PlatformMenuClickListener(this));
	}

	/**
	 * The enabled state is read once per call, so it goes stale until this is called again after
	 * the history changes.
	 */
	public void updateBackButton() {
		if( backButton != null ) {
			boolean isEnable = canGoBack();
			backButton.setEnabled(isEnable);
		}
	}
	
	/**
	 * The base class requires these three page-load callbacks; here they do nothing.
	 */
	@Override
	public void onPageLoadError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onPageLoadFinished(String url) {
	}

	@Override
	public void onPageLoadStarted(String url) {
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
