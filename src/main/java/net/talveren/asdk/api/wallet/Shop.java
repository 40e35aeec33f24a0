package net.talveren.asdk.api.wallet;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class Shop {
	/**
	 * Callbacks for loadItem; onFailure also receives parse errors on a successful HTTP response.
	 */
	public interface ShopItemListener {

		/**
		 * Called when the load request returns an error response or fails for
		 * any other reason.
		 * 
		 * @param statusCode The status code returned by the server.
		 * @param headers HeaderIterator of the headers returned by the server.
		 * @param body The body returned by the server.
		 */
		public void onFailure(int statusCode, org.apache.http.HeaderIterator headers, String body);

		/**
		 * Called when the load request success.
		 * 
		 * @param item PaymentItem that was loaded to a target.
		 */
		public void onSuccess(PaymentItem item);
	}

	public interface ShopItemsListener {

		/**
		 * Called when the load request returns an error response or fails for
		 * any other reason.
		 * 
		 * @param statusCode The status code returned by the server.
		 * @param headers HeaderIterator of the headers returned by the server.
		 * @param body The body returned by the server.
		 */
		public void onFailure(int statusCode, org.apache.http.HeaderIterator headers, String body);

		/**
		 * Called when the load request success.
		 * 
		 * @param offset Offset where the server returned the data shops.
		 * @param hasMore True - have a next, False - do not have a next.
		 * @param limit Upper limit of the data that can be retrieved.
		 * @param items Shop items.
		 */
		public void onSuccess(int offset, boolean hasMore, int limit, List<PaymentItem> items);
	}

	private static boolean debug = false;
	private static final String TAG = Shop.class.getSimpleName();

	public Shop() {
	}

	/**
	 * Logs only while debug mode is on, so response bodies are not printed by default.
	 */
	static void debug(String message) {
		if (debug) {
			GLog.d(TAG, message);
		}
	}

	/**
	 * Sets the debug mode on or off. If on, GLog.d() will print the contents of
	 * all shop item server responses.
	 * 
	 * @param mode Whether debug mode or non.
	 */
	public static void setDebug(boolean mode) {
		debug = mode;
	}

	/**
	 * Get the PaymentItem shop information.
	 * 
	 * @param itemId
	 * @param listener
	 */
	public void loadItem(String itemId, final ShopItemListener listener) {
		// itemId is appended to the path as is, with no encoding, so it must already be URL-safe.
		StringBuilder url = new StringBuilder();
		url.append(Url.getGreeSecureApiEndpointWithAction("payment/app/shop/item/"));
		url.append(itemId);
		url.append("?platform=android");

		JsonClient client = new JsonClient();
		client.oauth(url.toString(), "get", null, false, new OnResponseCallback<String>() {

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String body) {
				debug("ResponseCode: " + statusCode + "Response: " + body);
				if (listener != null) {
					listener.onFailure(statusCode, headers, body);
				}
			}

			@Override
			public void onSuccess(int statusCode, HeaderIterator headers, String response) {
				debug("Received : " + response);

				// A missing entry or an empty shop_items array throws here and is reported through
				// onFailure with the raw response.
				try {
					Gson gson = Injector.getInstance(Gson.class);
					Shop.Response shopResponse = gson.fromJson(response, Shop.Response.class);
					if (listener != null) {
						// Only the first element of shop_items is passed on; any further entries
						// are ignored.
						listener.onSuccess(shopResponse.entry.shop_items[0]);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onFailure(statusCode, headers, response);
					}
				}
			}
		});
	}

	/**
	 * Get the list of PaymentItem shop information.
	 * 
	 * @param offset
	 * @param limit
	 * @param listener
	 */
	public void loadItems(int offset, int limit, final ShopItemsListener listener) {
		// The platform query parameter is part of the action string, so offset and limit are added
		// with "&". Offset 20 and limit 10 give "...?platform=android&offset=20&limit=10".
		StringBuilder url = new StringBuilder();
		url.append(Url.getGreeSecureApiEndpointWithAction("payment/app/shop?platform=android"));
		url.append("&offset=");
		url.append(offset);
		url.append("&limit=");
		url.append(limit);

		JsonClient client = new JsonClient();
		client.oauth(url.toString(), "get", null, false, new OnResponseCallback<String>() {

			@Override
			public void onFailure(int statusCode, HeaderIterator headers, String body) {
				debug("ResponseCode: " + statusCode + " Response: " + body);
				if (listener != null) {
					listener.onFailure(statusCode, headers, body);
				}
			}

			@Override
			public void onSuccess(int statusCode, HeaderIterator headers, String response) {
				debug("Received : " + response);

				try {
					Gson gson = Injector.getInstance(Gson.class);
					Shop.Response shopResponse = gson.fromJson(response, Shop.Response.class);

					if (listener != null) {
						List<PaymentItem> items = new ArrayList<PaymentItem>();
						// A null shop_items array throws here and turns the success into an
						// onFailure call.
						for (PaymentItem item : shopResponse.entry.shop_items) {
							items.add(item);
						}

						listener.onSuccess(shopResponse.entry.offset, shopResponse.entry.has_more, shopResponse.entry.limit, items);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onFailure(statusCode, headers, response);
					}
				}
			}
		});
	}

	/**
	 * Gson target for the "entry" object of a shop response; fields take their names from the JSON
	 * keys.
	 */
	class Entry {
		boolean has_more;
		int limit;
		int offset;
		PaymentItem[] shop_items;

		private Entry() {
		}
	}

	class Response {
		Entry entry;

		private Response() {
		}
	}
}
