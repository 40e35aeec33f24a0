/*
 * Fetches one page of the current user's ignore list from a given URL and reports the ignored user
 * ids to a listener. The page position and full field list go out as query parameters. The JSON
 * reply is read for totalResults, startIndex and an entry value that may be an array, a single
 * object or empty. Each request is timed by a performance record that gets an end or error mark
 * and is flushed before the listener is called.
 */
package net.talveren.asdk.core.socialgraph.request;

import java.util.TreeMap;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IgnoredUsersRequest {
    /**
     * Package-visible static switches shared by all instances. isVerbose logs raw response bodies
     * and the no-users case, and isDebug logs the request URL.
     */
    static boolean isVerbose = false;

    private static final String TAG = "IgnoredUsersRequest";
    /**
     * Comma-separated profile fields, sent unchanged as the "fields" parameter on every call.
     */
    private static final String ALL_FIELDS = "id,nickname,displayName,userGrade,region,subregion,language,timezone,aboutMe,birthday,profileUrl,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlLarge,thumbnailUrlHuge,gender,age,bloodType,hasApp,userHash,userType";

    private static boolean isDebug = false;

    public void getPeople(final String url, final int startIndex, final int count,
            final GreeUser.GreeIgnoredUserListener listener) {

        Request req = new Request();
        // TreeMap keeps the parameters in sorted key order. The numbers are sent as decimal
        // strings.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(count));
        params.put("fields", ALL_FIELDS);

        if (isDebug) {
            GLog.d(TAG, url);
        }

        final IPerformanceManager performanceManager = Injector
                .getInstance(IPerformanceManager.class);
        // One record per call, created before the request so it spans the whole round trip.
        final PerformanceData data = performanceManager.createData(
                PerformanceIndexMap.PerformanceFlowIndex.OS, 3);
        performanceManager.recordData(data, "url_load_start");
        req.oauthGree(url, "GET", params, null, false,
                new OnResponseCallback<String>() {

                    // Transport failures are forwarded unchanged after the record is closed. A
                    // null listener only drops the notification.
                    @Override
                    public void onFailure(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {
                        performanceManager.recordData(data, "url_laod_error");
                        performanceManager.flushData(data);
                        if (listener != null) {
                            listener.onFailure(statusCode, headerIterator, responseBody);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, HeaderIterator headerIterator,
                            String responseBody) {

                        if (IgnoredUsersRequest.isVerbose) {
                            GLog.d(TAG, "Http response:" + responseBody);
                        }

                        try {
                            JSONObject json = new JSONObject(responseBody);
                            // These defaults are used when a key is missing. This local startIndex
                            // shadows the method argument, so the listener receives the server's
                            // startIndex, or 1, and never the requested one.
                            int startIndex = 1;
                            int totalResult = 1;

                            try {
                                totalResult = json.getInt("totalResults");
                            } catch (JSONException e) {
                                GLog.d(TAG, "response don't have totalResult");
                            }

                            try {
                                startIndex = json.getInt("startIndex");
                            } catch (JSONException e) {
                                GLog.d(TAG, "response don't have startIndex");
                            }
                            String[] ignoredUserIds = null;
                            // Two or more results are read as an array whose length, not
                            // totalResults, sizes the id array. For example, totalResults 3 with
                            // three entry objects gives three ignorelistId values.
                            if (totalResult > 1) {
                                JSONArray entry = json.getJSONArray("entry");
                                ignoredUserIds = new String[entry.length()];
                                for (int i = 0; i < ignoredUserIds.length; i++) {
                                    ignoredUserIds[i] = entry.getJSONObject(i).getString(
                                            "ignorelistId");
                                }
                            } else if (totalResult > 0) {
                                String entryString = json.getString("entry");
                                if (entryString != null && entryString.length() > 0) {
                                    ignoredUserIds = new String[1];
                                    // a single entry may come as an object or as a one-element array
                                    try {
                                        ignoredUserIds[0] = json.getJSONObject("entry").getString(
                                                "ignorelistId");
                                    } catch (JSONException e) {
                                        ignoredUserIds[0] = json.getJSONArray("entry")
                                                .getJSONObject(0).getString("ignorelistId");
                                    }
                                } else {
                                    // An empty entry with totalResults 1 is reported as zero
                                    // results with a null id array.
                                    totalResult = 0;
                                }
                            } else if (IgnoredUsersRequest.isVerbose) {
                                GLog.d(TAG, "No ignored users");
                            }
                            // The end mark and flush happen only after parsing succeeds, so a
                            // parse error is timed as an error instead.
                            performanceManager.recordData(data, "url_load_end");
                            performanceManager.flushData(data);
                            if (listener != null) {
                                listener.onSuccess(startIndex, totalResult, ignoredUserIds);
                            }
                        } catch (JSONException e) {
                            performanceManager.recordData(data, "url_laod_error");
                            performanceManager.flushData(data);
                            if (listener != null) {
                                listener.onFailure(statusCode, headerIterator, e.getMessage()
                                        + " : Invalid server response, invalid json format : "
                                        + responseBody);
                            }
                            GLog.printStackTrace(TAG, e);
                        }
                    }
                });
    }

}
