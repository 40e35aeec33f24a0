/*
 * Builds JSON requests on GreeRequest with a Content-Type of application/json and a UTF-8 string
 * body, converts responses with StringConverter, and delivers them through a ResponseHandler
 * around the caller's callback. The public methods differ by signing: http sends unsigned, oauth2
 * signs 2-legged, and the oauth overloads keep GreeRequest's default 3-legged signing. Method
 * codes given as int or String are mapped through MethodHelper.
 */
package net.talveren.asdk.core.request;

import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.analytics.LogDataInputStream;
import net.talveren.asdk.core.request.helper.MethodHelper;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class JsonClient {

	/**
	 * Sends JSON with no OAuth signing.
	 */
	public void http(String url, int method, String body, boolean sync,
			OnResponseCallback<String> callback) {
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put(HTTP.CONTENT_TYPE, "application/json");

		StringEntity entity = null;
		// A null body sends no entity; an UnsupportedCharsetException also leaves the entity null,
		// so the request goes out without a body.
		if (body != null) {
			try {
				entity = new StringEntity(body, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		IConverter<String> converter = new StringConverter();
		// _NONE makes GreeBaseClient skip signing and the logged-out check, which applies only to
		// 3-legged calls.
		Constants.OAUTH_TYPE oauthtype = Constants.OAUTH_TYPE._NONE;
		ResponseHandler<String> handler = new ResponseHandler<String>(callback)
		.oauth(oauthtype);
		new GreeRequest(url, MethodHelper.parseInt(method)).header(headers)
		.oauth(oauthtype).sync(sync).entity(entity).request(converter, handler);
	}

	private void oauth2(String url, Constants.HTTP_METHOD method, String body, boolean sync,
			OnResponseCallback<String> callback) {
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put(HTTP.CONTENT_TYPE, "application/json");
		StringEntity entity = null;
		if (body != null) {
			try {
				entity = new StringEntity(body, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		IConverter<String> converter = new StringConverter();
		Constants.OAUTH_TYPE oauthtype = Constants.OAUTH_TYPE._2LEGGED;
		ResponseHandler<String> handler = new ResponseHandler<String>(callback)
		.oauth(oauthtype);
		new GreeRequest(url, method).header(headers).entity(entity)
		.oauth(oauthtype).sync(sync).request(converter, handler);
	}

	private void oauthInternal(String url, String method, Map<String, String> headers,
      String body, boolean sync, OnResponseCallback<String> callback) {
		// Caller headers are merged after the default, so a caller-supplied Content-Type replaces
		// application/json.
		Map<String, String> mergeHeaders = new HashMap<String, String>();
		mergeHeaders.put(HTTP.CONTENT_TYPE, "application/json");
		if (headers != null) {
			mergeHeaders.putAll(headers);
		}
		StringEntity entity = null;
		if (body != null) {
			try {
				entity = new StringEntity(body, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		IConverter<String> converter = new StringConverter();
		// Neither the handler nor the request gets an oauth call here, so GreeRequest's 3-legged
		// default applies, including the logged-out short-circuit.
		ResponseHandler<String> handler = new ResponseHandler<String>(callback);
		new GreeRequest(url, MethodHelper.parseString(method))
		.header(mergeHeaders).entity(entity).sync(sync)
		.request(converter, handler);
	}
	
	public void oauth(String url, String method, Map<String, String> headers, String body, boolean sync,
      OnResponseCallback<String> callback) {
    oauthInternal(url, method, headers, body, sync, callback);
  }
  
	public void oauth(String url, String method, Map<String, String> headers, boolean sync,
			OnResponseCallback<String> callback) {
		oauthInternal(url, method, headers, null, sync, callback);
	}
	
	public void oauth(String url, String method,
			Object entity,LogDataInputStream in,boolean sync, OnResponseCallback<String> callback) {
	  // The body streams from in with length -1, so the entity reads it to the end and marks
	  // itself consumed afterwards.
	  InputStreamEntity ent = new GreeChunkedInputStreamEntity(in,-1);
	  Map<String, String> mergeHeaders = new HashMap<String, String>(1);
    mergeHeaders.put(HTTP.CONTENT_TYPE, "application/json");
    IConverter<String> converter = new StringConverter();
    ResponseHandler<String> handler = new ResponseHandler<String>(callback);
    new GreeRequest(url, MethodHelper.parseString(method))
    .header(mergeHeaders).entity(ent).sync(sync)
    .request(converter, handler);
	}

	/**
	 * Both public oauth2 overloads only convert the method code and share the private 2-legged
	 * path.
	 */
	public void oauth2(String url, int method, String body, boolean sync,
			OnResponseCallback<String> callback) {
		oauth2(url, MethodHelper.parseInt(method), body, sync, callback);
	}
	
	public void oauth2(String url, String method, String body,
      boolean sync, OnResponseCallback<String> callback) {
	  oauth2(url, MethodHelper.parseString(method), body, sync, callback);
  }
}
