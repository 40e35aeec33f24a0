/*
 * Sends one request on a fresh GreeHttpClient per call, with redirects turned off through
 * NoRedirectHandler. It returns the raw response, or null if creating the client or executing the
 * request failed.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultRedirectHandler;

public class GreeHttpExecuter implements IGreeHttpExecuter {
	private static final String TAG = GreeHttpExecuter.class.getSimpleName();

	protected DefaultRedirectHandler mRedirectHandler = new NoRedirectHandler(this);

	@Override
	public HttpResponse execute(HttpUriRequest request) {
		HttpResponse response = null;
		GreeHttpClient client = null;
		try {
			client = new GreeHttpClient();
			client.setRedirectHandler(mRedirectHandler);
			// These overwrite any Accept-Encoding or Connection header the caller set.
			request.setHeader("Accept-Encoding", "gzip");
			request.setHeader("Connection", "close");
			try {
				response = client.execute(request);
			} catch (Exception e) {
				RequestLogger.getInstance().e(TAG, "RealHttpExecuter.execute failed:" + e.toString());
			}
		} catch (Exception e) {
			GLog.printStackTrace(TAG, e);
		}
		return response;
	}

}
