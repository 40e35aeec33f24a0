package net.talveren.asdk.api.ui;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a platform screen hands back when its page asks to close: the page's JSON, whose
 * "callback" is the URL the game loads next.
 */
public class CloseMessage implements Serializable {
    /**
     * Fixed at 1, so serialized instances still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private final String mData;

    public CloseMessage(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }

    /**
     * The "callback" of the given JSON, or null when it has none or is no JSON.
     */
    public static String getCallbackUrl(String data) {
        if (data == null) {
            return null;
        }
        try {
            // Null when there is no "callback" key. Text that is not a JSON object throws
            // JSONException and also gives null.
            return new JSONObject(data).optString("callback", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
