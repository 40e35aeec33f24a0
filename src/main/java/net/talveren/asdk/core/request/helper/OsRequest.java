/*
 * Sends signed GET or POST requests only while the authorizer reports an OAuth access token, and
 * wraps each request in a performance timing record. Each method builds a Request from CoreData
 * parameters, takes the IPerformanceManager from the Injector, and creates a record that it marks
 * at the start. For GET, a wrapping callback closes the record with an end or error mark and
 * flushes it before passing the result on. For POST, the caller's callback is passed straight
 * through.
 */
package net.talveren.asdk.core.request.helper;

import java.util.Map;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;

public class OsRequest {

    private static final String TAG = OsRequest.class.getName();

    /**
     * Without an access token, nothing is sent and only a debug line is logged. The callback is
     * then never invoked, so callers cannot rely on always hearing back.
     */
    public void requestGet(Map<String, Object> params, String url,
            final OnResponseCallback<String> callback) {
        if (Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
            Request greeRequest = new Request(CoreData.getParams());
            final IPerformanceManager performanceManager = Injector
                    .getInstance(IPerformanceManager.class);
            // When the Injector has no performance manager, the request is not sent at all, not
            // just left untimed.
            if (performanceManager == null) {
                GLog.e(TAG, "IPerformanceManager is null.");
            } else {
                // The same record object is captured by the anonymous callback, so the start mark
                // and the later end or error mark go to one record.
                final PerformanceData data = performanceManager.createData(
                        PerformanceIndexMap.PerformanceFlowIndex.OS, 36);
                performanceManager.recordData(data, "url_load_start");
                greeRequest.oauthGree(url, "get", params, null,
                        false, new OnResponseCallback<String>() {

                            // Records the error mark and flushes before forwarding, so the timing
                            // is closed before caller code runs.
                            @Override
                            public void onFailure(int statusCode, HeaderIterator headerIterator,
                                    String errMessage) {
                                performanceManager.recordData(data, "url_laod_error");
                                performanceManager.flushData(data);
                                callback.onFailure(statusCode, headerIterator, errMessage);
                            }

                            // Same order as on failure: the end mark is recorded and flushed
                            // first, then the caller receives the unchanged status, headers and
                            // body.
                            @Override
                            public void onSuccess(int statusCode, HeaderIterator headerIterator,
                                    String responseBody) {
                                performanceManager.recordData(data, "url_load_end");
                                performanceManager.flushData(data);
                                callback.onSuccess(statusCode, headerIterator, responseBody);
                            }
                        });
            }
            
        } else {
            GLog.d(TAG, "Not login. send notification update query is skipped.");
        }
    }

    /**
     * Gating and record creation match requestGet. Here only the start mark is recorded, because
     * the caller's callback is passed to the request directly.
     */
    public void requestPost(Map<String, Object> params, String url, OnResponseCallback<String> callback) {
        if (Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
            Request greeRequest = new Request(CoreData.getParams());
            IPerformanceManager performanceManager = Injector.getInstance(IPerformanceManager.class);
            if (performanceManager == null) {
                GLog.e(TAG, "IPerformanceManager is null.");
            } else {
                PerformanceData data = performanceManager.createData(
                        PerformanceIndexMap.PerformanceFlowIndex.OS, 36);
                performanceManager.recordData(data, "url_load_start");
                greeRequest.oauthGree(url, "post", params, null,
                        false, callback);
            }
        } else {
            GLog.d(TAG, "Not login. send notification update query is skipped.");
        }
    }
}
