/*
 * Builds the JSON requests for a phone-number pincode flow: asking the server to deliver a pincode
 * by SMS or by voice call, then committing the received pincode. Each public method picks one of
 * three endpoints from apiVersion (1 upgrade, 2 reauthorize, anything else register) and fills the
 * common fields, including the user key captured at construction. It then posts the body, through
 * the oauth2 client for version 2 and the plain http client otherwise. Replies go to a per-request
 * callback object; after a successful commit, CommitCallback calls back into saveAuthBit and
 * saveGssIdFromHeader.
 */
package net.talveren.asdk.core.auth.pincode;

import android.text.TextUtils;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class Pincode implements IPinCode {

    public static interface CommitListener {
        void onSuccess();
        void onFailure(int statusCode, HeaderIterator headers, String errorMessage);
    }

    public static interface RequestListener {
        void onSuccess();
        void onFailure(int statusCode, HeaderIterator headers, String errorMessage);
    }

    final static String TAG = Pincode.class.getSimpleName();

    /**
     * Read once in the constructor and sent as "context" in every request, so a user key changed
     * later is not seen by an existing instance.
     */
    private String mUserKey = null;

    public Pincode() {
        mUserKey = AuthorizeContext.getUserKey();
    }

    /**
     * Zero-pads each part to a fixed width and stores it as a string, so 2001, 3, 7 becomes
     * "2001", "03", "07". Callers use it only when all three values are positive.
     */
    private JSONObject createBirthJson(int year, int month, int day) throws JSONException {
        JSONObject birthObj = new JSONObject();
        birthObj.put("year", String.format("%04d", year));
        birthObj.put("month", String.format("%02d", month));
        birthObj.put("day", String.format("%02d", day));
        return birthObj;
    }

    /**
     * ORs bits 0, 2, 3, 4 and 5 (mask 61) into the authBit value read from CoreData and stores the
     * result as a local setting. Existing bits stay set, so a stored "2" becomes 63, and repeating
     * the call gives the same value. A missing or empty value starts from 0; a non-numeric one
     * makes Integer.parseInt throw NumberFormatException.
     */
    final void saveAuthBit() {
        int authBit = 0;
        String param = CoreData.get("authBit");
        if (!TextUtils.isEmpty(param)) {
            authBit = Integer.parseInt(param);
        }
        authBit = authBit | 1 << 0 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 5;
        Core.getInstance().storeLocalSetting("authBit", String.valueOf(authBit));
    }

    /**
     * Scans every Set-Cookie header and splits its value on semicolons. For each segment
     * containing the session key followed by "=", it stores key=value through CookieStorage in
     * encrypted form. Only the text between the first and second "=" is kept, so a segment "
     * K=abc", with K the key, yields "abc". The iterator is consumed, so the same HeaderIterator
     * cannot be read again afterwards.
     */
    final void saveGssIdFromHeader(HeaderIterator headers) {
        while (headers.hasNext()) {
            Header header = headers.nextHeader();
            if (header.getName().equals("Set-Cookie")) {
                for (String s : header.getValue().split(";")) {
                    if (s.contains(CookieStorage.getGssIdKey() + "=")) {
                        String[] params = s.split("=");
                        if (params.length > 1) {
                            String gssId = params[1];
                            GLog.d(TAG, "gssid received");
                            CookieStorage.setSessionsWithEncrypt(CookieStorage.getGssIdKey() + "=" + gssId);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void commit(String userId, String countryCode, String telNo, String pinCode, String nickName,
            int birthYear, int birthMonth, int birthDay,
            int apiVersion, CommitListener listener) {
        // Register is the default endpoint for any apiVersion other than 1 or 2.
        String url = Url.getRegisterBySmsCommit();
        if (apiVersion == 1) {
            url = Url.getUpgradeBySmsCommit();
        } else if (apiVersion == 2){
            url = Url.getReauthorizeBySmsCommit();
        }
        JSONObject params = new JSONObject();
        try {
            // user_id is left out rather than sent as null; nick_name is likewise dropped when
            // null or empty.
            if(userId != null){
                params.put("user_id", userId);
            }
            params.put("country", countryCode);
            params.put("telno", telNo);
            params.put("pincode", pinCode);
            if (!TextUtils.isEmpty(nickName)) {
                params.put("nick_name", nickName);
            }
            // Birth is sent only when all three parts are positive, so passing 0 in any part
            // leaves it out entirely.
            if (birthYear > 0 && birthMonth > 0 && birthDay > 0) {
                params.put("birth", createBirthJson(birthYear, birthMonth, birthDay));
            }
            params.put("context", mUserKey);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            if (listener != null) {
                listener.onFailure(0, null, e.getMessage());
            }
            return;
        }
        CommitCallback callback = new CommitCallback(this, apiVersion, listener);
        // Only version 2 goes through the oauth2 client; the other arguments are identical on both
        // paths.
        if (apiVersion == 2) {
            new JsonClient().oauth2(url, 1, params.toString(), false, callback);
        } else {
            new JsonClient().http(url, 1, params.toString(), false, callback);
        }
    }

    @Override
    public void requestIVR(String userId, String countryCode, String telNo,
            int birthYear, int birthMonth, int birthDay,
            int apiVersion, RequestListener listener) {
        // Same version-to-endpoint choice as commit, but with the pincode URLs; requestIVR and
        // requestSMS share these URLs.
        String url = Url.getRegisterBySmsPincode();
        if (apiVersion == 1) {
            url = Url.getUpgradeBySmsPincode();
        } else if (apiVersion == 2) {
            url = Url.getReauthorizeBySmsPincode();
        }
        JSONObject params = new JSONObject();
        try {
            if(userId != null){
                params.put("user_id", userId);
            }
            params.put("country", countryCode);
            params.put("telno", telNo);
            if (birthYear > 0 && birthMonth > 0 && birthDay > 0) {
                params.put("birth", createBirthJson(birthYear, birthMonth, birthDay));
            }
            // The only field that differs from requestSMS, which sends the same body without it.
            params.put("is_ivr", 1);
            params.put("context", mUserKey);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            if (listener != null) {
                listener.onFailure(0, null, e.getMessage());
            }
            return;
        }
        IvrRequestCallback callback = new IvrRequestCallback(this, listener);
        if (apiVersion == 2) {
            new JsonClient().oauth2(url, 1, params.toString(), false, callback);
        } else {
            new JsonClient().http(url, 1, params.toString(), false, callback);
        }
    }

    @Override
    public void requestSMS(String userId, String countryCode, String telNo,
            int birthYear, int birthMonth, int birthDay,
            int apiVersion, RequestListener listener) {
        String url = Url.getRegisterBySmsPincode();
        if (apiVersion == 1) {
            url = Url.getUpgradeBySmsPincode();
        } else if(apiVersion == 2) {
            url = Url.getReauthorizeBySmsPincode();
        }
        JSONObject params = new JSONObject();
        try {
            if(userId != null){
                params.put("user_id", userId);
            }
            params.put("country", countryCode);
            params.put("telno", telNo);
            if (birthYear > 0 && birthMonth > 0 && birthDay > 0) {
                params.put("birth", createBirthJson(birthYear, birthMonth, birthDay));
            }
            params.put("context", mUserKey);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            if (listener != null) {
                listener.onFailure(0, null, e.getMessage());
            }
            return;
        }
        // On success this callback ignores the body, so the request changes no local state.
        SmsRequestCallback callback = new SmsRequestCallback(this, listener);
        if (apiVersion == 2) {
            new JsonClient().oauth2(url, 1, params.toString(), false, callback);
        } else {
            new JsonClient().http(url, 1, params.toString(), false, callback);
        }
    }
}
