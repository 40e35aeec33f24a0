/*
 * Base activity for billing screens. onCreate sets up the billing URL and resource singletons,
 * then lets a subclass veto through setup. It calls start at once if an OAuth access token exists,
 * otherwise after BillingSetupActivity logs in. A cancelled or failed setup finishes the activity
 * by default. onDestroy disposes any IabHelper a subclass assigned.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;

abstract class AbstractAuthorizeActivity extends Activity {
    
    protected IabHelper mHelper;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("GreeBillingLib", "3.8.0");
        
		// スタイル設定
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        BillingUrl.initialize();
		BillingResource.initialize();
        
		if (!setup()) {
			return;
		}
		
		IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
		if (authorizer.hasOAuthAccessToken()) {
			start();
		} else {
	    	BillingSetupActivity.setup(this, new SetupActivity.SetupListener() {
	            @Override public void onSuccess() {
	            	start();
	            }
	            @Override public void onCancel() {
	            	cancel();
	            }
	            @Override public void onError() {
	            	error();
	            }
	        });
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	
    abstract protected void start();

    protected boolean setup() {
    	return true;
    }

    protected void cancel() {
    	finish();
    }
    
    protected void error() {
    	finish();
    }
}
