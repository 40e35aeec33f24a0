/*
 * Builder for one HTTP call: chained setters collect method, URL, query parameters, headers, body,
 * OAuth type and sync flag. request then checks the URL and passes everything to the
 * GreeBaseClient from GreeHttpClientFactory. Setup errors go to the handler's onFailure with
 * status 400 and never reach the network.
 */
package net.talveren.asdk.core.request;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import net.talveren.asdk.core.Injector;
import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;

public class GreeRequest {
	private static final String TAG = GreeRequest.class.getSimpleName();

	public GreeRequest(String url, Constants.HTTP_METHOD methodType) {
		mUrl = url;
		mMethodType = methodType;
		mGson = Injector.getInstance(Gson.class);
	}

	/**
	 * Going through URL first means the string needs a protocol that URL accepts; any parse error
	 * is logged and null is returned.
	 */
	private URI getUri(String url) {
		URI uri = null;
		try {
			uri = new URL(url).toURI();
		} catch (URISyntaxException e) {
		  RequestLogger.getInstance().e(TAG, e.getMessage());
		} catch (MalformedURLException e) {
		  RequestLogger.getInstance().e(TAG, e.getMessage());
		}
		return uri;
	}
	
	private <T> void reportFailure(ResponseHandler<T> handler, String msg) {
		handler.onFailure(HttpStatus.SC_BAD_REQUEST, null, null, msg);
	}
	
	public GreeRequest entity(HttpEntity data) {
		mEntity = data;
		return this;
	}

	public HttpEntity getEntity() {
		return mEntity;
	}
	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public Constants.HTTP_METHOD getMethodType() {
		return mMethodType;
	}

	public Constants.OAUTH_TYPE getOauthType() {
		return mOauthType;
	}

	public String getUrl() {
		return mUrl;
	}

	public GreeRequest header(Map<String, String> headers) {
		mHeaders = headers;
		return this;
	}

	public boolean isSync() {
		return mSync;
	}
	
	public GreeRequest oauth(Constants.OAUTH_TYPE oauthType) {
		mOauthType = oauthType;
		return this;
	}
	
	public GreeRequest parameter(Map<String, String> parameter) {
		if (parameter != null && !parameter.isEmpty()) {
			mUrl = mUrl + "/?" + RequestUtil.toQueryString(parameter);
		}
		return this;
	}

	public <T> void request(IConverter<T> converter, ResponseHandler<T> handler) {
		GreeBaseClient client = GreeHttpClientFactory.getClient();
		if (client == null) {
			reportFailure(handler, "client is null");
			return;
		}
		
		if (mUrl == null) {
			reportFailure(handler, "url is null");
			return;
		}
		
		URI uri = getUri(mUrl);
		if (uri == null) {
			reportFailure(handler, "url could not convert to uri");
			return;
		}
		
		// The URL string is resolved only here, so parameter calls made after construction are
		// included.
		client.request(uri, mMethodType, mHeaders, mEntity, mSync, handler, converter, mOauthType);
	}
	
	public GreeRequest sync(boolean isSync) {
		mSync = isSync;
		return this;
	}

	/**
	 * Defaults are 3-legged signing, asynchronous execution, no headers and no body.
	 */
	protected Constants.OAUTH_TYPE mOauthType = Constants.OAUTH_TYPE._3LEGGED;
	protected Map<String, String> mHeaders = null;
	protected Gson mGson;
	protected HttpEntity mEntity = null;
	protected boolean mSync = false;
	protected String mUrl;
	protected Constants.HTTP_METHOD mMethodType;
}
