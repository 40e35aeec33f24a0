/*
 * Setup activity for billing login. setup opens the relogin URL with the user key and user id.
 * relogin first opens the logout URL and, on success, clears notification counts and runs setup
 * with no listener. Every page gets a dismiss button.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.util.Url;

public class BillingSetupActivity extends SetupActivity {
	public static void setup(Context context, SetupListener listener) {
		String url = createReloginUrl();
		setup(context, new Intent(context, BillingSetupActivity.class), url, listener);
	}
	
	public static void relogin(final Context context) {
		setup(context, new Intent(context, BillingSetupActivity.class), Url.getLogoutUrl(), new SetupListener() {
            @Override
            public void onSuccess() {
            	Injector.getInstance(NotificationCounts.class).clearCounts();
            	setup(context, null);
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onError() {
            }
        });
	}
	
	private static String createReloginUrl() {
		// Parameters are appended starting with "&", so the relogin URL must already contain a
		// query.
		return BillingUrl.getReloginUrl() + "&context=" + AuthorizeContext.getUserKey() + "&user_id=" + CallerInfo.getUserId();
	}

	@Override
	protected boolean needDismissButton(String url) {
		return true;
	}

    @Override
    protected boolean needUuid(String url) {
    	// A prefix match, so the relogin URL with its appended parameters still gets the UUID.
    	if (url.startsWith(BillingUrl.getReloginUrl())) {
    		return true;
    	}
    	return super.needUuid(url);
    }
}
