/*
 * An image button for the bottom navigation bar: it shows an image, opens a URL through the bar
 * when clicked, and asks the page to play a sound when pressed. attach must run before setImage,
 * because loading uses the stored activity. setImage takes either a drawable resource name, whose
 * size is read at once, or any other string, which is treated as an image URL and loaded by
 * ImageLoadTask. loadState, srcWidth and srcHeight report the result.
 */
package jp.co.norvitra.millionliveapk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class NaviButton extends PressImageButton implements View.OnClickListener,View.OnTouchListener {
	int srcWidth = 0;
	int srcHeight = 0;
	Activity activity = null;
	NaviBarView navimenuBar = null;

	String resourceName = null;
	Drawable drawable = null;
	int resourceId = -1;
	NaviButton self = null;
	String url = null;
	
	String seName = null;
	
	public enum LoadState {
		Unset,
		Loading,
		ImageLoaded,
	};
	
	/**
	 * Unset after reset or a failed lookup, Loading while an image is pending, and ImageLoaded
	 * once a resource's size is known.
	 */
	LoadState loadState = LoadState.Unset;

	public NaviButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NaviButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NaviButton(Context context) {
		super(context);
	}

	final void reset() {
		resourceName = null;
		drawable = null;
		resourceId = -1;
		srcWidth = 0;
		srcHeight = 0;
		loadState = LoadState.Unset;
	}

	/**
	 * Decodes only the bitmap bounds, not its pixels, so drawable is cleared and only the size,
	 * name and id are kept. A resource already loaded under the same name just returns to
	 * ImageLoaded, and an id of 0 or less changes nothing.
	 */
	private void loadResource( int resId )
	{
		if( resId > 0 )
		{
			String resName = activity.getResources().getResourceName( resId );
			if( resName == null )
			{
				loadState = LoadState.Unset;
			}
			else if( resourceName == null || !resName.equals( resourceName ) )
			{
				loadState = LoadState.Loading;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeResource( activity.getResources(), resId, options );
	
				srcWidth = options.outWidth;
				srcHeight = options.outHeight;
				resourceName = resName;
				drawable = null;
				resourceId = resId;
				loadState = LoadState.ImageLoaded;
			}
			else
			{
				loadState = LoadState.ImageLoaded;
			}
		}
	}

	private void loadImageAsync( String urlStr )
	{
		loadState = LoadState.Loading;
		String[] urlArray = new String[1];
		urlArray[0] = urlStr;
		// Async Load task的启动
		new ImageLoadTask(this).execute( urlArray );
	}
	
	public void updateSize(Activity activity, int width, int height)
	{
		activity.runOnUiThread( new NaviButtonUpdater( this, height, width ) );
	}

	
	@SuppressLint("ClickableViewAccessibility")
	public void attach(Activity activity, NaviBarView navimenu) {
		this.self = this;
		this.activity = activity;
		this.navimenuBar = navimenu;
		reset();
		setOnClickListener(this);
		setOnTouchListener( this );
	}
	
	public void setImage( String resName )
	{
		setImage( resName, false );
	}
	
	/**
	 * null clears everything, and a name equal to the current one is skipped unless ignoreDup is
	 * set. A name with no drawable in this package is passed on as a URL for async loading.
	 */
	public void setImage( String resName, boolean ignoreDup )
	{
		if(resName == null) {
			reset();
		}
		else if(ignoreDup 
				|| resourceName == null
				|| (resourceName != null && !resourceName.equals(resName))
				)
		{
			loadState = LoadState.Loading;
			if( resName != null )
			{
				int resId = activity.getResources().getIdentifier( resName, "drawable", activity.getPackageName() );
				if(resId > 0){
					loadResource(resId);
				}
				else{
					loadImageAsync( resName );
				}
			}
		}
	}
	
	public LoadState getLoadImageState()
	{
		return loadState;
	}
	public int getSrcHeight()
	{
		return srcHeight;
	}

	public int getSrcWidth()
	{
		return srcWidth;
	}

	@Override
	public void onClick(View v) {
		if( url != null && navimenuBar != null )
		{
			navimenuBar.loadUrl( url );
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Plays the sound on finger down and returns false, so the click listener still fires and
		// the URL opens on release.
		if( event.getAction() == MotionEvent.ACTION_DOWN && navimenuBar != null )
		{
			if( seName != null )
			{
				navimenuBar.loadUrl("javascript:imas.Webview.sound.se(" + toJsStringLiteral( seName ) + ");" );
			}
		}
		return false;
	}

	private static String toJsStringLiteral( String value )
	{
		StringBuilder sb = new StringBuilder( "'" );
		for( int i = 0 ; i < value.length() ; ++i )
		{
			char c = value.charAt( i );
			if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' )
					|| c == '_' || c == '-' || c == '.' )
			{
				sb.append( c );
			}
			else
			{
				sb.append( String.format( "\\u%04x", (int) c ) );
			}
		}
		sb.append( '\'' );
		return sb.toString();
	}

	/**
	 * 设定效果音
	 */
	public void setSEName( String name )
	{
		this.seName = name;
	}
	
	/**
	 * 跳转URL
	 * @param url
	 */
	public void setUrl( String url )
	{
		this.url = url;
	}
}
