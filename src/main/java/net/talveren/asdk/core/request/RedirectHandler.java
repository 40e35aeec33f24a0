/*
 * ResponseHandler that stores cookies from each response and sends 301, 302, 303 and 307 responses
 * to an OnRedirectListener before normal handling.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.storage.CookieStorage;

import org.apache.http.HttpStatus;

public class RedirectHandler<T> extends ResponseHandler<T> {

	public RedirectHandler(OnResponseCallback<T> callback,
			OnRedirectListener redirect) {
		super(callback);
		mRedirectListener = redirect;
	}

	public interface OnRedirectListener {
		public void onRedirect(String url);
	}

	@Override
	public void onResponse(ResponseHolder<T> response) {
		// A null holder, which the client delivers after failures, becomes a 400 failure.
		if (response == null) {
			onFailure(HttpStatus.SC_BAD_REQUEST, null, null, "holder is null");
			return;
		}

		// Holders that are already ResponseLocationExtractor instances skip cookie storage and the
		// redirect checks and go straight to normal handling.
		if (!(response instanceof ResponseLocationExtractor)) {
			ResponseLocationExtractor<T> holder = new ResponseLocationExtractor<T>(response);
			CookieStorage.setCookie(holder.getHeaderIterator());
			// Other statuses, 308 included, fall through to super.onResponse.
			switch (holder.getStatusCode()) {
			case HttpStatus.SC_MOVED_PERMANENTLY: // 301
			case HttpStatus.SC_MOVED_TEMPORARILY: // 302
			case HttpStatus.SC_SEE_OTHER:         // 303
			case HttpStatus.SC_TEMPORARY_REDIRECT:// 307
				String location = holder.getLocation();
				if (location != null) {
					// With a location but no listener, the redirect goes to normal handling below.
					if (mRedirectListener != null) {
						mRedirectListener.onRedirect(holder.getLocation());
						return;
					}
				} else {
					onFailure(HttpStatus.SC_PRECONDITION_FAILED, null, null, "Response had no location for redirection.");
					return;
				}
			}
		}

		super.onResponse(response);
	}

	private OnRedirectListener mRedirectListener;
}
