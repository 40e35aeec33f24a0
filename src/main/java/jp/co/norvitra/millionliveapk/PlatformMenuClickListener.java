/*
 * Click handler for the platform menu button. It asks the top bar to open the platform menu and
 * logs any exception instead of rethrowing it, so a failed launch does not escape the click
 * callback.
 */
package jp.co.norvitra.millionliveapk;

import android.util.Log;
import android.view.View;

class PlatformMenuClickListener implements View.OnClickListener {
	final TopBar topBar;

	PlatformMenuClickListener(TopBar topBar) {
		this.topBar = topBar;
	}
	
	@Override
	public void onClick(View v) {
		DebugLog.log( "imageButtonGreeShortcut:onClick()" );
		// プラットホームメニュー起動
		try{
			topBar.launchPlatformMenu();
		}catch(Exception e){
			Log.e( "PlatformMenu", "launchPlatformMenu failed", e );
		}
	}
}
