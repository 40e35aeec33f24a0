/*
 * Opens the URL in params' "URL" entry with an ACTION_VIEW intent; a missing or empty value opens
 * nothing.
 */
package net.talveren.asdk.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public final class GreeWebViewUtil {
    private GreeWebViewUtil() {
    }

    /**
     * Opens params' "URL" in the device's browser.
     */
    public static void launchNativeBrowser(Context context, JSONObject params) {
        String url = params.optString("URL", null);
        if (url == null || url.length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only an Activity has a task to start into, so any other Context needs
        // FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
