/*
 * Singleton that prefetches billing resource files into the app cache. Creating it schedules a
 * retried fetch of a JSON index. On success, each nested object's key/URL pairs fill mDownloadMap,
 * and each entry gets its own retried download. Each file is written to the cache under its key,
 * then removed from the map. When the map empties, registered listeners are notified. isReady
 * reports an index with an empty map, and getHistoryData reads the cached history page.
 */
package net.talveren.asdk.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Scheduler;
import net.talveren.asdk.core.request.GreeHttpClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingResource {
	static final String TAG = BillingResource.class.getSimpleName();
	/**
	 * Defaults for repeat when configuration gives no usable number: an interval of 20000 and at
	 * most 10 attempts.
	 */
	private static final int RETRY_INTERVAL  = 20000;
	private static final int RETRY_MAX_COUNT = 10;
	/**
	 * Resolved when the class loads, so Core must already hold a context by then.
	 */
	private static final File CACHE_DIR = Core.getInstance().getContext().getCacheDir();

	static final String HISTORY_HTML   = "history.html";
	
	private static BillingResource sInstance;
	
	/**
	 * Null until the index parses. A non-null value makes the index task report done.
	 */
	JSONObject mResourcePath = null;
	/**
	 * Maps cache file name to URL. Entries are removed as files are saved, and TreeMap keeps them
	 * in key order.
	 */
	TreeMap<String, String> mDownloadMap = null;
	
	private ArrayList<ResourceDownloadListener> mListener = new ArrayList<ResourceDownloadListener>();

	private BillingResource() {
		getResourcePath();
	}

	/**
	 * Merges one object's string values. A key repeated across objects keeps the last URL seen.
	 */
	private void addDownloadMap(JSONObject js) throws JSONException {
		if (js != null) {
			if(mDownloadMap == null){
				mDownloadMap = new TreeMap<String, String>();
			}
			Iterator<?> keys = js.keys();
			while(keys.hasNext()){
		        String key = keys.next().toString();
		        mDownloadMap.put(key, js.getString(key));
			}
		}
	}
	
	public void addResourceDownloadListener(ResourceDownloadListener listener) {
		mListener.add(listener);
	}

	public static BillingResource getInstance() {
		return sInstance;
	}

	private void getResourceFile(final String key, final String url) {
		repeat(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// A key already gone from the map was saved by an earlier attempt, so it is
				// reported as done.
				if (!mDownloadMap.containsKey(key)) {
					return true;
				}
				boolean result = false;
				HttpGet httpget = new HttpGet(url);
				// Sends the stored cookies for the target host.
				httpget.setHeader("Cookie", CookieStorage.getCookieFor(httpget.getURI().getHost()));
				HttpResponse response = new GreeHttpClient().execute(httpget);
				// Any status other than 200 returns false and leaves the key in the map.
				if (response.getStatusLine().getStatusCode() == 200) {
					writeCache(key, response.getEntity().getContent());
					result = true;
				}
				
				if (result) {
					removeDownloadMap(key);
				}
				return result;
			}
		});
	}

	private void getResourcePath() {
		//リソースを保持していなければWallet SDKからダウンロード
		repeat(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				boolean state = false;
				if (mResourcePath != null) {
					//ダウンロード済み
					state = true;
				} else {
					// If the callback has already set mResourcePath when the check below runs,
					// this attempt reports success. Otherwise a later attempt finds it set and
					// returns true.
					new JsonClient().http(BillingUrl.getWalletResourceUrl(),
							0, null, true,
							new OnResponseCallback<String>() {
								@Override
								public void onFailure(int statusCode,
										HeaderIterator headers, String body) {
									GLog.v(TAG, body);
								}

								@Override
								public void onSuccess(int statusCode,
										HeaderIterator headers, String body) {
									try {
										mResourcePath = new JSONObject(body);
										setupDownloadList();
										getResources();
									} catch (JSONException e) {
										String message = e.getMessage();
										// Parse or list errors are logged like a failed request,
										// with status 0 and no headers.
										this.onFailure(0,
												null, message);
									}
								}
							});
					if (mResourcePath != null) {
						state = true;
					}
				}
				return state;
			}
		});
	}

	final void getResources() {
		// Starts one retried download per entry; it is called from the index callback after
		// setupDownloadList.
		for(Map.Entry<String, String> entry : mDownloadMap.entrySet()) {
	        getResourceFile(entry.getKey(), entry.getValue());
		}
	}

	public static void initialize() {
		if (sInstance == null) {
			sInstance = new BillingResource();
		}
	}
	
	public boolean isReady() {
		boolean result = false;
		// mResourcePath is checked first, so the map is not read before the index exists.
		if (mResourcePath != null && mDownloadMap.isEmpty()) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Runs after each saved file; the save that empties the map triggers the notification.
	 */
	final void removeDownloadMap(String key){
		mDownloadMap.remove(key);
		if (mDownloadMap.isEmpty()) {
			//全リソースDLしたのでListener通知
			notifyResourceDownloadListeners();
		}
	}

	public void removeResourceDownloadListener(ResourceDownloadListener listener) {
		mListener.remove(listener);
	}

	public void removeResourceDownloadListeners() {
		mListener.clear();
	}

	/**
	 * A non-numeric setting, including null, throws NumberFormatException and keeps the default.
	 * For example, "abc" leaves the interval at 20000. The first run starts with delay 0.
	 */
	public static void repeat(Callable<Boolean> callable) {
		int retryInterval = RETRY_INTERVAL;
		try {
			retryInterval = Integer.parseInt(CoreData.get("depositPrefetchRetryInterval"));
		} catch (NumberFormatException e) {
			// 既定値を使う
		}
		int retryMaxCount = RETRY_MAX_COUNT;
		try {
			retryMaxCount = Integer.parseInt(CoreData.get("depositPrefetchRetryMaxCount"));
		} catch (NumberFormatException e) {
			// 既定値を使う
		}
		Scheduler.repeat(callable, 0, retryInterval, retryMaxCount);
	}

	final void setupDownloadList() throws JSONException{
		if(mResourcePath != null){
			Iterator<?> keys = mResourcePath.keys();
			while(keys.hasNext()){
			   // Each top-level value must be a JSON object, or getJSONObject throws
			   // JSONException.
			   JSONObject resources = mResourcePath.getJSONObject(keys.next().toString());
			   addDownloadMap(resources);
			}
		}
	}
	
	public String getHistoryData() {
		String ret = "";
		// Returns an empty string when the file is missing or reading fails.
		File history = new File(CACHE_DIR,HISTORY_HTML);
		if (history.exists()) {
			try {
				FileInputStream fis= new FileInputStream(history);
				BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String s;
				while( (s = in.readLine()) != null ){
					// Each line, including the last, ends with \n, so CRLF endings come back as
					// \n.
					sb.append(s).append("\n");
				}			
				in.close();
				ret = sb.toString();
			} catch (IOException e) {
				GLog.printStackTrace(TAG, e);
			}
		}
		return ret;
	}

	final void writeCache(String name, InputStream is) throws IOException {
		if (name != null) {
			byte[] buf = new byte[1024];
			File cache = new File(CACHE_DIR ,name);
			// Canonical paths catch a key such as "../x" that resolves outside the cache
			// directory. It is refused with IOException before any file is opened.
			if (!isInsideCacheDir(cache)) {
				throw new IOException("Invalid resource name: " + name);
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(cache);
				int len;
				// Copies in 1024-byte chunks until read returns -1.
				while ((len = is.read(buf)) >= 0) {
					fos.write(buf, 0, len);
				}
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		}
	}
	
	private static boolean isInsideCacheDir(File file) throws IOException {
		String base = CACHE_DIR.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator keeps a sibling directory such as "cache2" from matching a base of
		// "cache".
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private void notifyResourceDownloadListeners() {
		for( ResourceDownloadListener listener : mListener )
			listener.onComplete();
	}

	public static interface ResourceDownloadListener {
		void onComplete();
	}
}
