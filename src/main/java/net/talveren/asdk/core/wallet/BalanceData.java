/*
 * Fetches the current user's coin balance with a GET request and hands it to a listener. load
 * sends the request with platform set to android, the injected Gson parses the reply into a
 * Response whose entry becomes the BalanceData, and the listener gets either that entry or the raw
 * failure status, headers and body.
 */
package net.talveren.asdk.core.wallet;

import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class BalanceData {
	public static final int COIN_TYPE_GREE_JCOIN = 1;
	public static final int COIN_TYPE_SPECIFIC_JCOIN = 2;
	public static final int COIN_TYPE_GREE_GCOIN = 3;
	public static final int COIN_TYPE_SPECIFIC_GCOIN = 4;

	private String user_id;
	private String platform;
	private int coin_type;
	private String balance;

	protected class Response {
		public BalanceData entry;
	}

	/**
	 * Private, so in this code instances come only from Gson parsing the response in load.
	 */
	private BalanceData() {
	}

	/**
	 * A null listener is allowed: the request is still sent and its result is dropped.
	 */
	public static void load(final BalanceDataListener listener) {
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("platform", "android");
		new Request().oauthGree("/balance/@me/@self", "GET", params, null, false,
				new OnResponseCallback<String>() {
					@Override
					public void onSuccess(int status, HeaderIterator headers, String content) {
						Response res = Injector.getInstance(Gson.class).fromJson(content, Response.class);
						if (listener != null) {
							listener.onSuccess(res.entry);
						}
					}

					@Override
					public void onFailure(int status, HeaderIterator headers, String content) {
						if (listener != null) {
							listener.onFailure(status, headers, content);
						}
					}
				});
	}

	public String getUserId() {
		return user_id;
	}

	public String getPlatform() {
		return platform;
	}

	public int getCoinType() {
		return coin_type;
	}

	/**
	 * balance is kept as a string, so Long.parseLong throws NumberFormatException if it is null or
	 * not a whole number, for example "12.5".
	 */
	public long getBalance() {
		return Long.parseLong(balance);
	}

	public static interface BalanceDataListener {
		public void onSuccess(BalanceData data);

		public void onFailure(int status, HeaderIterator headers, String content);
	}
}
