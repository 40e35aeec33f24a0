/*
 * Fetches one page of user profiles with an OAuth GET request, asking for either the full or the
 * reduced field list, and hands the decoded users to a listener. A performance record is opened
 * before the request and, on each callback path, gets an end or error marker and is then flushed.
 * The JSON body is decoded by Gson into the nested Response holder. Its paging numbers arrive as
 * strings and must parse as integers before success is reported.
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
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class PeopleRequest {
	private static final String TAG = "PeopleRequest";
	/**
	 * Sent as the comma-joined fields parameter when the caller asks for full profiles.
	 */
	private static final String ALL_FIELDS = 
			"id," +
			"nickname," +
			"displayName," +
			"userGrade," +
			"region," +
			"subregion," +
			"language," +
			"timezone," +
			"aboutMe," +
			"birthday," +
			"profileUrl," +
			"thumbnailUrl," +
			"thumbnailUrlSmall," +
			"thumbnailUrlLarge," +
			"thumbnailUrlXlarge," +
			"thumbnailUrlHuge," +
			"gender," +
			"age," +
			"bloodType," +
			"hasApp," +
			"userHash," +
			"userType," +
			"userSpecified";
	/**
	 * Reduced set of identity and thumbnail fields only, used when isLimitedField is true.
	 */
	private static final String LIMITED_FIELDS = 
			"id," +	
			"nickname," +
			"displayName," +
			"thumbnailUrl," +
			"thumbnailUrlSmall," +
			"thumbnailUrlLarge," +
			"thumbnailUrlXlarge," +
			"thumbnailUrlHuge";
	/**
	 * isDebug logs the URL and raw response body, while isVerbose logs only the decoded paging
	 * numbers.
	 */
	static boolean isDebug = false;
	static boolean isVerbose = false;
	/**
	 * Delegates with isLimitedField false, so every field in ALL_FIELDS is requested.
	 */
	public void getPeople(String url, int startIndex, int count, GreeUser.GreeUserListener listener) {
		getPeople(url, false, startIndex, count, listener);
	}
	public void getPeople(String url, boolean isLimitedField, int startIndex, int count, final GreeUser.GreeUserListener listener) {
		Request request = new Request();
		TreeMap<String, Object> parameters = new TreeMap<String, Object>();
		// Paging values are sent as strings, so a startIndex of 20 becomes the parameter "20".
		parameters.put("startIndex", Integer.toString(startIndex));
		parameters.put("count", Integer.toString(count));
		if (isLimitedField) {
			parameters.put("fields", LIMITED_FIELDS);
		} else {
			parameters.put("fields", ALL_FIELDS);
		}

		if (isDebug) GLog.d(TAG, url);

		final IPerformanceManager performanceManager = Injector.getInstance(IPerformanceManager.class);
		final PerformanceData performanceData = performanceManager.createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 0);
		performanceManager.recordData(performanceData, "url_load_start");

		request.oauthGree(url, "GET", parameters, null, false, new OnResponseCallback<String>() {

			@Override
			public void onFailure(int statusCode, HeaderIterator allHeaders, String data) {
				performanceManager.recordData(performanceData, "url_laod_error");
				performanceManager.flushData(performanceData);
				// A transport or HTTP failure passes the status, headers and body through
				// unchanged.
				if (listener != null) listener.onFailure(statusCode, allHeaders, data);
			}

			@Override
			public void onSuccess(int statusCode, HeaderIterator allHeaders, String data) {
				if (isDebug) GLog.d(TAG, "Http response:"+ data);
				try {
					Response response = Injector.getInstance(Gson.class).fromJson(data, Response.class);
					if (isVerbose) GLog.d(TAG, "result:" + response.startIndex + " " + response.itemsPerPage + " " + response.totalResults);
					// parseInt throws on a null or non-numeric field, so that case is reported
					// through onFailure below instead of onSuccess, before any end marker.
					int start = Integer.parseInt(response.startIndex);
					int total = Integer.parseInt(response.totalResults);
					performanceManager.recordData(performanceData, "url_load_end");
					performanceManager.flushData(performanceData);
					if (listener != null) listener.onSuccess(start, total, response.entry);
				} catch (Exception e) {
					performanceManager.recordData(performanceData, "url_laod_error");
					performanceManager.flushData(performanceData);
					// The message joins the exception text and the raw body, so the listener can
					// see what failed to decode.
					if (listener != null) listener.onFailure(statusCode, allHeaders, e.toString() + ":" + data);
				}
			}

		});			

	}

	/**
	 * Mirrors the response JSON shown below, keeping the counts as strings.
	 */
	static class Response {
		/*
		{"startIndex":0,"itemsPerPage":0,"totalResults":0,"entry":[]}
		 */
		public String startIndex;
		public String itemsPerPage;
		public String totalResults;
		/**
		 * Passed to the listener as is; Gson leaves it null when the key is absent.
		 */
		public GreeUser[] entry;

		/**
		 * Private so only Gson, through reflection, creates instances.
		 */
		private Response() {}
	}
}
