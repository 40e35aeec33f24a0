/*
 * Sends requests whose response bodies are read as strings through StringConverter. Three variants
 * exist: the default OAuth type with headers and an entity, OAUTH_TYPE._NONE in the static http
 * method, and two-legged OAuth. Each wraps the callback in a response handler and builds the
 * request from the URL and a string method.
 */
package net.talveren.asdk.core.request;

import java.util.Map;

import net.talveren.asdk.core.request.helper.MethodHelper;

import org.apache.http.HttpEntity;

public class GeneralClient {
    public void oauth(String url, String method, Map<String, String> headers, HttpEntity entity, boolean isGzipEnabled, OnResponseCallback<String> callback) {
        StringConverter converter = new StringConverter();
        ResponseHandler responseHandler = new ResponseHandler<String>(callback);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseString(method));
        request.header(headers).entity(entity).request(converter, responseHandler);
    }
    
    /**
     * Static, unlike the other methods, and puts the same _NONE type on both the handler and the
     * request.
     */
    public static void http(String url, final String method, boolean isGzipEnabled, Map<String, String> headers, HttpEntity entity, OnResponseCallback<String> callback) {
        StringConverter converter = new StringConverter();
        Constants.OAUTH_TYPE oauth = Constants.OAUTH_TYPE._NONE;
        ResponseHandler responseHandler = new ResponseHandler<String>(callback).oauth(oauth);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseString(method));
        // isGzipEnabled is not passed on: GreeHttpExecuter asks every request for gzip.
        request.header(headers).entity(entity).oauth(oauth).request(converter, responseHandler);
    }
    
    /**
     * Puts two-legged OAuth on both the handler and the request; no headers or entity are set.
     */
    public void oauth2(String url, String method, Object options, boolean isGzipEnabled, OnResponseCallback<String> callback) {
        StringConverter converter = new StringConverter();
        Constants.OAUTH_TYPE oauth = Constants.OAUTH_TYPE._2LEGGED;
        ResponseHandler responseHandler = new ResponseHandler<String>(callback).oauth(oauth);
        GreeRequest request = new GreeRequest(url, MethodHelper.parseString(method));
        request.oauth(oauth).request(converter, responseHandler);
    }
}
