/*
 * Turns a URI, method, headers and optional body into an Apache HTTP request, signs it through the
 * IAuthorizer, and runs it through an IGreeHttpExecuter either on the calling thread or as a
 * background task. Both paths wrap a non-null HttpResponse in a ResponseHolder built with the
 * caller's converter. Both also bracket the call with RequestLogger start and end entries, and
 * hand the result, possibly null, to the ResponseHandler. Headers get the stored cookie for the
 * host and an Accept-Language taken from the default locale. An exception thrown before the
 * handler is reached ends with onResponse(null).
 */
package net.talveren.asdk.core.request;

import android.os.Looper;

import java.net.URI;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.concurrent.Task;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.Util;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public class GreeBaseClient {
	private static final String TAG = "GreeBaseClient";

	private IAuthorizer mAuthorizerCore;
	private IGreeHttpExecuter mExecuter;

	/**
	 * Both collaborators are required and are never reassigned in this class; a null for either
	 * fails here instead of at the first request.
	 */
	GreeBaseClient(IGreeHttpExecuter executer, IAuthorizer authorizerCore) {
		if (executer == null) {
			throw new IllegalArgumentException("Null HttpExecuter when initialize GreeBaseClient");
		}
		if (authorizerCore == null) {
			throw new IllegalArgumentException("Null IAuthorizer when initialize GreeBaseClient");
		}
		this.mExecuter = executer;
		this.mAuthorizerCore = authorizerCore;
	}

	/**
	 * Background form of the request path: params[0] is the prepared request, and the holder built
	 * in doInBackground is passed to onPostExecute, which closes the log entry and calls the
	 * handler.
	 */
	private class HttpRequestAsyncTask<T> extends
			Task<HttpUriRequest, Integer, ResponseHolder<T>> {
		private ResponseHandler<T> mHandler;
		private IConverter<T> mConverter;

		public HttpRequestAsyncTask(ResponseHandler<T> handler, IConverter<T> converter) {
			mHandler = handler;
			mConverter = converter;

		}

		@Override
		protected ResponseHolder<T> doInBackground(HttpUriRequest... params) {
			// An empty params array yields a null holder, which the handler still receives in
			// onPostExecute.
			if (0 < params.length) {
				HttpUriRequest request = params[0];
				// false marks the log entry as asynchronous, matching the true passed on the
				// blocking path.
				RequestLogger.getInstance().startRequest(request, false);
				HttpResponse response = mExecuter.execute(request);
				
        ResponseHolder<T> responseHolder = null;
        // The executer returns null when the call failed, so the handler then gets null instead of
        // a holder.
        if (response != null) {    
            responseHolder = new ResponseHolder<T>(mConverter, response);
        }
        
				return responseHolder;
			} else {
				// null request
				return null;
			}
		}

		@Override
		protected void onPostExecute(ResponseHolder<T> response) {
			RequestLogger.getInstance().endRequest(response);
			mHandler.onResponse(response);
		}
	}

	/**
	 * Returns null when uri is null; POST and PUT carry the entity, while GET and DELETE drop it.
	 * An unlisted method throws, and request's catch turns that into onResponse(null).
	 */
	private HttpUriRequest getRequest(URI uri, Map<String, String> headers,
			Constants.HTTP_METHOD methodType, HttpEntity httpEntity) {

		HttpUriRequest request = null;
		if (uri == null) {
			RequestLogger.getInstance().e(TAG, "uri is null");
			return request;
		}

		switch (methodType) {
		case POST:
			HttpPost httpPost = new HttpPost(uri);
			if (httpEntity != null) {
				httpPost.setEntity(httpEntity);
			}
			request = httpPost;
			break;
		case PUT:
			HttpPut httpPut = new HttpPut(uri);
			if (httpEntity != null) {
				httpPut.setEntity(httpEntity);
			}
			request = httpPut;
			break;
		case GET:
			request = new HttpGet(uri);
			break;
		case DELETE:
			request = new HttpDelete(uri);
			break;
		default:
			throw new RuntimeException("Specify BaseClient.METHOD_TYPE to methodType: " + methodType);
		}
		setRequestHeader(request, headers);
		return request;
	}

	/**
	 * _NONE and any other type leave the request unsigned; signing exceptions propagate to
	 * request's catch.
	 */
	private void sign(HttpUriRequest request, Constants.OAUTH_TYPE oauthType)
			throws OAuthCommunicationException,
			OAuthExpectationFailedException, OAuthMessageSignerException {
		switch (oauthType) {
		case _3LEGGED:
			mAuthorizerCore.signFor3Legged(request);
			break;
		case _2LEGGED:
			mAuthorizerCore.signFor2Legged(request);
			break;
		default:
			break;
		}
	}
    
	/**
	 * True only when Util.canOptOutOfGREE() holds and the authorizer has no OAuth access token.
	 */
	private <T>boolean skipRequestWithoutAccessToken(ResponseHandler<T> handler) {
		if (Util.canOptOutOfGREE()
				&& !mAuthorizerCore.hasOAuthAccessToken()) {
			return true;
		}
		return false;
	}
	
	<T> void request(URI uri, Constants.HTTP_METHOD methodType,
			Map<String, String> headers, HttpEntity httpEntity, boolean sync,
			ResponseHandler<T> responseHandler, IConverter<T> converter,
			Constants.OAUTH_TYPE oauthType) {

		// Only 3-legged calls are cut short this way: the handler gets a holder with status 0 and
		// a message, and no network call is made.
		if (oauthType == Constants.OAUTH_TYPE._3LEGGED
				&& skipRequestWithoutAccessToken(responseHandler)) {
			responseHandler.onResponse(new ResponseHolder<T>(null, 0, null, "User is not logged in"));
			return;
		}

		boolean responded = false;
		try {
			HttpUriRequest request = getRequest(uri, headers, methodType, httpEntity);
			sign(request, oauthType);
			// On the main thread sync is forced to false, so the request always goes through the
			// task executor there; the warning is logged whenever the call starts on the main
			// thread, even if sync was already false.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				// can not call sync from UI thread
				RequestLogger.getInstance().w(TAG, "Call request from UI thread, but sync is set to true, SDK do not allow this, override this to use async");
				sync = false;
			}
			
			// The blocking path executes, logs and delivers on the calling thread, so the handler
			// has already run when request returns.
			if (sync) {
				RequestLogger.getInstance().startRequest(request, sync);
				HttpResponse response = mExecuter.execute(request);
				
	      ResponseHolder<T> responseHolder = null;
	      if (response != null) {    
	          responseHolder = new ResponseHolder<T>(converter, response);
	      }
				
				RequestLogger.getInstance().endRequest(responseHolder);
				responded = true;
				responseHandler.onResponse(responseHolder);
			} else {
				// The handler is called later from the task, so request returns before any
				// response arrives.
				TaskExecutorFactory
						.getTaskExecutor(2)
						.execute(new HttpRequestAsyncTask<T>(responseHandler, converter),
								request);
			}
		} catch (Exception e) {
			RequestLogger.getInstance().printStackTrace(TAG, e);
			// A handler that threw has had its response already.
			if (!responded) {
				responseHandler.onResponse(null);
			}
		}
	}

	// Set request headers
	void setRequestHeader(HttpUriRequest request, Map<String, String> headers) {

		// The stored cookie is looked up by the request's host and added only when the caller's
		// headers have no entry named exactly "Cookie"; a Cookie entry with a null value still
		// suppresses it, because the flag is set before the null check.
		String host = request.getURI().getHost();
		String cookie = CookieStorage.getCookieFor(host);
		boolean hasCookieHeader = false;
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				String name = entry.getKey();
				if (name.equals("Cookie")) {
					hasCookieHeader = true;
				}
				String value = entry.getValue();
				// Entries with null values are left out rather than sent as empty headers.
				if (value != null) {
					request.setHeader(name, value);
				}
			}
		}
		if (!hasCookieHeader && cookie != null && cookie.length() > 0) {
			request.setHeader("Cookie", cookie);
		}
		// "ja-JP", not Locale's "ja_JP" (nor its script part, as in "zh_TW_#Hant")
		Locale locale = Locale.getDefault();
		// A default locale of French with no country gives "fr"; en_US gives "en-US".
		String languageTag = locale.getCountry().length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
		// Set after the caller's headers, so it replaces any Accept-Language the caller passed.
		request.setHeader("Accept-Language", languageTag);

	}
}
