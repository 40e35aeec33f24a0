package jp.co.norvitra.millionliveapk;

import android.app.Application;

import net.talveren.asdk.api.GreePlatform;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		/// Start - Initialize GREE SDK with context and configuration
		GreePlatform.initialize(getApplicationContext(),
				ResourceUtil.getResourceId(getApplicationContext(), "xml", "gree_platform_configuration"), null);
		/// End
	}
}
