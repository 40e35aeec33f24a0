package net.talveren.asdk.core.webviewapp;

import android.app.Activity;
import android.net.Uri;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;

/**
 * Builds the form that opens the game with a POST to the "firstPageURL" setting: the
 * application and the container's version and name.
 */
public class PostdataGenerator {
    private Activity mActivity;
    private final Uri.Builder mParams = new Uri.Builder();

    public void initialize(Activity activity) {
        mActivity = activity;
    }

    /**
     * Each call appends, so calling it twice repeats every parameter. initialize must come first,
     * because the version is read through the activity.
     */
    public void setupParams() {
        mParams.appendQueryParameter("app_id", Core.getAppId());
        mParams.appendQueryParameter("md_version", WebViewAppInfo.getVersion(mActivity));
        mParams.appendQueryParameter("md_name", WebViewAppInfo.getName());
    }

    public String getPostUrl() {
        // Empty when firstPageURL is unset.
        return CoreData.get("firstPageURL", "");
    }

    public byte[] getPostdataByte() {
        // An empty builder gives a null query, which is sent as an empty body. The bytes use the
        // platform's default charset.
        String query = mParams.build().getEncodedQuery();
        return (query == null ? "" : query).getBytes();
    }
}
