/*
 * Hosts a web-view app on the base web-view activity and supplies its custom top bar, bottom
 * navigation bar, chrome client and web client. Static fields (instance, webView, swipeLayout) let
 * NativeInterface and other classes reach the live activity, so the static helpers check instance
 * before using it. Pull-to-refresh and page loads drive a progress spinner: onRefresh or
 * refreshWebView show it and lock the swipe layout, and hideProgress must follow to unlock and
 * re-enable it. A marker file written to the cache directory on pause is checked on resume, and
 * the activity restarts itself when the file can no longer be opened. The hardware-acceleration
 * choice lives in shared preferences and is applied to the window during view setup.
 */
package jp.co.norvitra.millionliveapk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;
import net.talveren.asdk.core.webviewapp.WebViewAppUtil;
import net.talveren.asdk.core.webviewapp.WebViewAppWebView;

public class MainActivity extends WebViewAppActivity implements SwipeRefreshLayout.OnRefreshListener
	{
	/**
	 * Where showProgress places the spinner: Upper pins it 30 px below the top, while Center and
	 * UnDisplayed both take the vertical-centre branch there; anything further UnDisplayed does is
	 * up to ShowMainViewRunnable.
	 */
	enum ProgressPosition {
		Upper,
		Center,
		UnDisplayed,
	}
	
	/**
	 * Static so that static methods called from the JavaScript bridge can reach the activity; it
	 * stays null until the first onCreate.
	 */
	static MainActivity instance = null;
	static WebViewAppWebView webView = null;
	RelativeLayout rootLayout = null;
	RelativeLayout contentLayout = null;
	NaviBarView bottomBar = null;
	TopBar topBar = null;
	
	private static WebViewSwipeRefreshLayout swipeLayout;
	
	Handler handler = null;
	
	static final String [] topMenuNames = {
		"topmenu_mypage",
		"topmenu_eigyo",
		"topmenu_lesson",
		"topmenu_gasha",
		"topmenu_event",
		"topmenu_menu",
	};
	
	static final boolean[] topMenuEnabled = {
		true, true, true, true, true, true,
	};
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Preference file and key that hold the hardware-acceleration choice; isHardwareAccelerated
	 * reads the key with a default of false.
	 */
	private static String prefsName = "Settings";
	private static String hardwareAccelKey = "EnableHardwareAccelerator";

	/**
	 * 一時停止時にキャッシュファイルを保存する。
	 */
	@Override
	public void  onPause(){
		super.onPause();
		saveCacheFile();
	}

	/**
	 * 再開時にURLスキームとセッション開始を送信し、キャッシュファイルが無ければ再起動する。
	 */
	@Override
	public void  onResume(){
		super.onResume();

		AdManager am = new AdManager(this);
		am.setUrlScheme(this.getIntent());

		AnalyticsManager.sendStartSession(this);

		// checkCacheFile is true before the first pause. After a pause it is false only when
		// save.dat in the cache directory can't be opened, and then the page is blanked and the
		// activity finishes and starts a fresh copy of itself.
		if (!checkCacheFile()) {
			// return top
			if(mWebView != null){
				mWebView.loadUrl("about:blank");
			}
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * True once saveCacheFile has run without error. Before that, checkCacheFile never touches the
	 * disk, so the first onResume after launch can't trigger a restart.
	 */
	private boolean cacheSaved = false;
	
	private void saveCacheFile()
	{
		try {
			cacheSaved = true;
			File file = new File( getCacheDir().getAbsolutePath(), "save.dat" );
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
			// checkCacheFile only tests that the file opens; the written text is never read back.
			outputStreamWriter.write("cash");
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (Exception e) {
			cacheSaved = false;
		}

	}
	private boolean checkCacheFile()
	{
		if(cacheSaved == false){
			return true;
		}
		boolean fExist = true;

		try {
			File file = new File( getCacheDir().getAbsolutePath(), "save.dat" );
			FileInputStream fileInputStream = new FileInputStream(file);
			fileInputStream.close();
		} catch (Exception e) {
			fExist = false;
		}

		return fExist;
	}

	/**
	 * Only writes the preference. The window flag is applied from it by applyWindowFlags during
	 * initViews, so a change takes effect the next time the activity is created. Does nothing
	 * while instance is null.
	 */
	public static void setHardwareAccelerator( boolean val )
	{
		if( instance != null )
		{
			SharedPreferences pref = instance.getSharedPreferences(prefsName , Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean( hardwareAccelKey, val );
			editor.apply();
		}
		
			
	}
	
	/**
	 * Skips everything while a swipe refresh is already spinning. Otherwise it shows the centred
	 * spinner and locks the swipe layout; if the user is mid-pull, disabling the layout and
	 * toggling refreshing on and off drops the pull indicator. hideProgress undoes both the lock
	 * and the disable.
	 */
	public static void refreshWebView(){		
		if(swipeLayout != null) {
			if (swipeLayout.isRefreshing()) {
				return;
			}
		}
		
	    if (instance != null) {
	      instance.showProgress(ProgressPosition.Center);
	    }
	    if (swipeLayout == null) {
	      return;
	    }
	    
	    swipeLayout.setRefreshLocked(true);
	    if (!swipeLayout.isRefreshing() && swipeLayout.isPulling()) {
	      swipeLayout.setEnabled(false);
	      swipeLayout.setRefreshing(true);
	      swipeLayout.setRefreshing(false);
	      swipeLayout.clearPulling();
	    }
	}
	
	/**
	 * Counterpart to refreshWebView and onRefresh: hides the top spinner, stops the swipe
	 * indicator, and re-enables and unlocks the layout so the next pull can start.
	 */
	public static void hideProgress()
	{
		if( instance != null )
		{
			instance.hideTopProgress();
		}
		if(swipeLayout != null) {
			swipeLayout.setRefreshing(false);
			swipeLayout.setEnabled(true);
			swipeLayout.setRefreshLocked(false);
		}
	}
	
	public static void reloadBottomBar()
	{
		if( instance != null )
		{
			instance.reloadBottomBarView();
		}
	}

	/**
	 * Returns false both when no activity exists yet and when the preference was never set.
	 */
	public static boolean isHardwareAccelerated()
	{
		if( instance == null ) return false;
		SharedPreferences pref = instance.getSharedPreferences(prefsName , Context.MODE_PRIVATE );
		return pref.getBoolean(hardwareAccelKey, false);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		instance = this;
		webView = mWebView;
		
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// chromeClient is built earlier by getCustomWebChromeClient, which hands it the web view
		// only if mWebView already existed, so the views are passed again here.
		if( chromeClient != null )
		{
			chromeClient.setViews(this, mWebView);
		}
		rootLayout = (RelativeLayout)findViewById( ResourceUtil.getResourceId(this, "id", "layout_root") );
		
		applyWindowFlags();
		
		swipeLayout = (WebViewSwipeRefreshLayout) findViewById(ResourceUtil.getResourceId(this, "id", "swipelayout"));
	    // The 130 dp trigger distance converted to pixels; for example, density 3.0 gives 390 px.
	    int distance = (int) (getResources().getDisplayMetrics().density * 130);
	    swipeLayout.setDistanceToTriggerSync(distance);
	    // The layout reads this web view's scroll position, so a pull can start a refresh only
	    // when the page is at its top.
	    swipeLayout.setWebView(mWebView);	    
	    swipeLayout.setOnRefreshListener(this);

		// If the root has several RelativeLayout children, the last one becomes contentLayout.
		for( int i = 0 ; i < rootLayout.getChildCount() ; ++i )
		{
			View child = rootLayout.getChildAt(i);
			if( child instanceof RelativeLayout )
			{
				contentLayout = (RelativeLayout)child;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the web view's whole user-agent string. With versionName 1.2.0, release 4.4 and
	 * model X, it becomes "WebView_1.2.0;android_4.4;m_X;Android 4.4;".
	 */
	private void setUserAgent( Context context )
	{
		String userAgent = "";
	    String ver = "";

	    // Append current app's version.
	    userAgent = userAgent + "WebView_";
	    PackageManager packageManager = context.getPackageManager();
	    PackageInfo packageInfo;
	    try {
	    	packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
	        ver = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // If the package name can't be found, the version part falls back to "0.0.0".
	        ver = "0.0.0";
		}
	    userAgent += ver + ";";

	    // Append current device's os version.
	    userAgent += "android_" + Build.VERSION.RELEASE + ";";

	    // Append current device's model name.
	    String modelName = Build.MODEL;
	    // A model name containing any non-ASCII character is replaced whole, giving "m_invalid
	    // name;".
	    if(modelName != null && !modelName.matches("\\p{ASCII}*")){
	    	modelName = "invalid name";
	    }
	    userAgent += "m_" + modelName + ";";

	    // Append current device's os version again.
	    userAgent += "Android " + Build.VERSION.RELEASE + ";";

	    WebSettings settings = mWebView.getSettings();
	    settings.setUserAgentString(userAgent);
	}

	/**
	 * Makes onWindowFocusChanged clear the web view's fading edges and set the user agent only
	 * once, on the first focus gain after mWebView exists.
	 */
	boolean fadingEdgesDisabled = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			content.setHorizontalFadingEdgeEnabled(false);
			content.setVerticalFadingEdgeEnabled(false);
			// Done once, as soon as the WebView exists
			if (mWebView != null && !fadingEdgesDisabled) {
				mWebView.setHorizontalFadingEdgeEnabled(false);
				mWebView.setVerticalFadingEdgeEnabled(false);
				setUserAgent(this);
				fadingEdgesDisabled = true;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// instance and handler are ready before super.onCreate, so anything the base class calls
		// back into during its setup finds them.
		instance = this;

		handler = new Handler();

		super.onCreate(savedInstanceState);

		NativeInterface.init( this );
		
		// initViews reads mWebView and finds views by id, so it runs only after super.onCreate has
		// done the base-class setup.
		initViews();
		
		getWindow().getDecorView().setBackgroundColor(0xFF000000);

		//ADTracking計測のLTV計測
		AdManager am = new AdManager( this );
		am.sendConversion( "greeappsdkgreeYOUR_APP_ID://reopen" );
		
		//LTV総額計測 （Java版）
		LtvManager lm=new LtvManager(am);		
		lm.setLtvCookie();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys step the music stream by one, clamped to 0..max, and are consumed. At 15 of
		// 15, another press keeps 15 but still shows the volume panel. All other keys go to the
		// base class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (volume < max)
					volume++;
			} else {
				if (volume > 0)
					volume--;
			}

			audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					AudioManager.FLAG_SHOW_UI);
			return true;
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lazily creates the small spinner and, on first use, finds the loading bar (max 100) and
	 * hands it to chromeClient. The spinner is attached through ShowMainViewRunnable on the UI
	 * thread only while it has no parent. The 60x60 size and the 30 px margin are raw pixels.
	 */
	private void showProgress(ProgressPosition position) {
		if (topProgressBar == null) {
			topProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		}
		if(loadingProgressBar == null){
			loadingProgressBar = (ProgressBar) this.findViewById(ResourceUtil.getResourceId(this, "id", "progressbar_loading"));
			loadingProgressBar.setMax(100);
			chromeClient.setProgressBar(loadingProgressBar);
		}
		if (topProgressBar.getParent() == null) {
			int width = 60;
			int height = 60;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			if (position == ProgressPosition.Upper) {
				layoutParams.setMargins(0, 30, 0, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			runOnUiThread( new ShowMainViewRunnable( this, position, layoutParams ) );
		}
	}
	
	/**
	 * Posts only when a bottom bar exists, because ReloadRunnable uses bottomBar without checking
	 * it.
	 */
	private void reloadBottomBarView() {
		if( bottomBar != null )
		{
			runOnUiThread( new ReloadRunnable( this ) );
		}
	}
	
	private void hideTopProgress() {
		if (topProgressBar != null) {
			runOnUiThread( new HideMainViewRunnable( this ) );
		}
	}

	private void applyWindowFlags() {
		instance = this;
		if(isHardwareAccelerated()){
			this.getWindow().setFlags(
									 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
									 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
	
	/**
	 * Bottom bar height in pixels. setBottomMargin pushes it to the margin view through
	 * MarginHeightRunnable, and getWebViewBottomMargin reports it scaled.
	 */
	int bottomMargin = 50;
	ProgressWebChromeClient	chromeClient = null;
	ProgressBar topProgressBar = null;
	ProgressBar loadingProgressBar = null;

	public void setBottomMargin(int margin){
		bottomMargin =  margin;
		runOnUiThread(	new MarginHeightRunnable(this, this));//while UI thread
	}

	public Handler getHandler() {
		return handler;
	}

	void updateTopBar() {
		if (topBar != null) {
			topBar.updateBackButton();
		}
	}
	
	public NaviBarView getBottomBar() {
		return bottomBar;
	}
	
	/**
	 * Created once and reused, so getBottomBar returns null until this has been called.
	 */
	@Override
	public WebViewAppCustomBarBase getBottomCustomBar() {
		if( bottomBar == null )
		{
			bottomBar = new NaviBarView( this );
		}
		return bottomBar;
	}

	@Override
	protected WebChromeClient getCustomWebChromeClient() {
		if( chromeClient == null )
		{
			chromeClient = new ProgressWebChromeClient( this, null ); 
		}
		if(mWebView != null){
			chromeClient.setViews( this, mWebView );			
		}
		return chromeClient;
	}

	@Override
	protected WebViewClient getCustomWebViewClient() {
		// A new client is built on each call, unlike the chrome client, which is cached.
		return new MainWebViewClient( this, mWebView, null );
	}

	@Override
	protected WebViewAppCustomBarBase getTopCustomBar() {
		if (topBar == null) {
			topBar = new TopBar(this);
			topBar.setActivity(this);
		}
		// Runs on every request, so the back-button state is refreshed whenever the bar is asked
		// for.
		updateTopBar();
		return topBar;
	}
	
	/**
	 * ボトムバーの高さ（オプション）
	 */
	@Override
	public int getWebViewBottomMargin() {
		// Divides the pixel margin by the display scale; for example, 50 at scale 2.0 gives 25.
		return (int) (bottomMargin / WebViewAppUtil.getDisplayScale(this));
	}
	
	@Override
	public void onRefresh() {
		// A swipe refresh reloads the bottom bar and shows the spinner in the UnDisplayed
		// position.
		if(instance != null){
			reloadBottomBar();
		    showProgress(ProgressPosition.UnDisplayed);	
		}
	}

}
