/*
 * Runs on the UI thread and sets the "margin_layout" text view's height to the activity's
 * bottomMargin in pixels, doing nothing when no such view exists. The context is used only for the
 * resource-id lookup.
 */
package jp.co.norvitra.millionliveapk;

import android.app.Activity;
import android.widget.TextView;

class MarginHeightRunnable implements Runnable{
	
	final MainActivity	activity;
	final Activity		context;
	
	MarginHeightRunnable( MainActivity activity, Activity context ) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void run() {
		int	marginId = ResourceUtil.getResourceId( context, "id", "margin_layout" );
		TextView	margin = (TextView)activity.findViewById( marginId );
		if( margin != null )
		{
			margin.setHeight( activity.bottomMargin );
		}
	}
}
