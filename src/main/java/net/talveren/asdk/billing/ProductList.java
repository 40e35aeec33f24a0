/*
 * Caches the server's product list in a static Response and answers name and price lookups by
 * product id from it. requestUntilSuccess hands BillingResource.repeat a Callable that, once an
 * OAuth access token exists, requests the product-list URL. When the response parses, the Callable
 * stores it and drops any pending order ids that now match a product id. It notifies the
 * registered UpdateListeners when any were dropped. The Callable returns true only after a
 * successful fetch leaves no ids pending. Lookups return null until the first fetch has been
 * stored.
 */
package net.talveren.asdk.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品一覧の取得.
 *
 */
public class ProductList {
    private static final String TAG = "ProductList";

    static Response sProductList = null;

	public interface UpdateListener {
	    public void onUpdate();
	};

	public static class Response {
		public Product[] mProducts;

		/**
		 * Throws JSONException for null or malformed input. A response without a "products" array
		 * leaves mProducts null. Missing fields default to a null name or id and a price of 0.
		 */
		public static Response fromJson(final String response) throws JSONException {
			Response res = new Response();
			if (response == null) {
				throw new JSONException("parameter is null.");
			}
			JSONObject jsonObject = new JSONObject(response);
			final JSONArray jsonArray = jsonObject.optJSONArray("products");
			if (jsonArray != null) {
				res.mProducts = new Product[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					res.mProducts[i] = new Product();
					JSONObject obj = jsonArray.optJSONObject(i);
					res.mProducts[i].mDisplayName = obj.optString("displayName",null);
					res.mProducts[i].mTotalPrice = obj.optDouble("totalPrice",0);
					res.mProducts[i].mProductId = obj.optString("productId",null);
				}
			}
			return res;
		}
	}

	public static class Product {
		public String mDisplayName;
		public double mTotalPrice;
		public String mProductId;
	}

    /** 一覧から名前を取得できなかったorder_id. */
    static ArrayList<String> sNamelessOrderIds = new ArrayList<String>();

	/**
	 * The synchronized wrapper serializes add and remove. notifyUpdate also locks the list while
	 * iterating, since the wrapper does not lock traversal.
	 */
	private static List<UpdateListener> sListener = Collections.synchronizedList(new ArrayList<UpdateListener>());

	/**
	 * 商品一覧の更新通知を受け取るリスナーの登録.
	 *
	 * @param listener
	 */
	public static void addListener(UpdateListener listener) {
		sListener.add(listener);
	}

	/**
	 * 商品IDに対応する商品名を返す.
	 *
	 * @param productId
	 *            商品ID
	 * @return 商品名、あるいは取得できなかった場合null
	 */
	public static String getName(String productId) {
		Product product = getProduct(productId);
        return product == null ? null : product.mDisplayName;
	}

	/**
	 * 商品IDに対応する価格を返す.
	 *
	 * @param productId
	 *            商品ID
	 * @return 価格、あるいは取得できなかった場合null
	 */
	public static String getPrice(String productId) {
		Product product = getProduct(productId);
		// The price is the double formatted by String.valueOf, so 120 gives "120.0".
		return product == null ? null : String.valueOf(product.mTotalPrice);
	}

	private static Product getProduct(String productId) {
		if (productId == null || sProductList == null) {
			return null;
		}

		Product[] products = sProductList.mProducts;

		// Linear scan in which the first product whose id matches wins.
		for (Product product : products) {
			if (productId.equals(product.mProductId)) {
				return product;
			}
		}

		return null;
	}

    static void notifyUpdate() {
        synchronized (sListener) {
            // Listeners run on the calling thread while the list lock is held, so add or remove
            // calls from other threads wait until notification ends.
            for (UpdateListener listener : sListener) {
                listener.onUpdate();
            }
        }
    }

	/**
	 * 商品一覧の更新通知を受け取るリスナーの削除.
	 *
	 * @param listener
	 */
	public static void removeListener(UpdateListener listener) {
		sListener.remove(listener);
	}

	/**
	 * 取得成功まで商品リスト取得を継続する.
	 */
	public static void requestUntilSuccess() {
        BillingResource.repeat(new Callable<Boolean>() {
            // This is a field of the Callable so that the response callback can set it; each call
            // resets it first.
            boolean success = false;

            @Override
            public Boolean call() {
                success = false;

                // 一度もログインが成功してない場合は、無駄なリクエストを避ける
                if (!Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
                    // 未ログイン
                    return false;
                }

                // 商品リストをリクエスト
                new JsonClient().http(BillingUrl.getProductListUrl(),
                    0, null, true, new OnResponseCallback<String>() {
                        @Override
                        public void onSuccess(int responseCode, HeaderIterator headers, String data) {
                            List<String> removeList = new ArrayList<String>();
                            try {
                                Response response = Response.fromJson(data);
                                if (response != null) {
                                    success = true;
                                    sProductList = response; // 商品一覧を更新

                                    // 名前が判明した商品をリストから除く
                                    synchronized (sNamelessOrderIds) {
                                        for (String orderId : sNamelessOrderIds) {
                                            for (Product product : response.mProducts) {
                                                if (orderId.equals(product.mProductId)) {
                                                    removeList.add(orderId);
                                                }
                                            }
                                        }

                                        for (String orderId : removeList) {
                                            sNamelessOrderIds.remove(orderId);
                                        }
                                    }

                                    if (!removeList.isEmpty()) {
                                        notifyUpdate();
                                    }
                                }
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        }

                        @Override
                        public void onFailure(int responseCode, HeaderIterator headers, String data) {
                            // Do nothing.
                        }
                    });

                // 1. リクエスト成功
                // 2. 名前がわかっていない商品がない
                // をリクエストの終わりとする
                boolean ret = true;
                // The result depends on success having been set by the response callback before
                // this point. If the callback has not run yet, success is still false and this
                // call returns false.
                if (success) {
                    if (sNamelessOrderIds.isEmpty()) {
                        ret = true;
                    } else {
                        ret = false;
                    }

                } else {
                    ret = false;
                }

                return ret;
            }
        });
    }

    /**
     * 取得成功まで商品リスト取得を継続する.
     *
     * @param orderId
     *            購入のOrderId
     */
    public static void requestUntilSuccess(String orderId) {
        // 既にリストにある場合は何もしない
        synchronized (sNamelessOrderIds) {
            // An order id already pending is ignored, and no further request is started for it.
            if (sNamelessOrderIds.contains(orderId)) {
                return;
            } else {
                sNamelessOrderIds.add(orderId);
            }
        }

        GLog.d(TAG, "request product list to get unknown product name.");
        requestUntilSuccess();
    }
}
