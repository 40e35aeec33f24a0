/*
 * Redirect handler that refuses every redirect, so a 3xx response reaches the caller unchanged
 * with its Location header; it keeps the GreeHttpExecuter that creates it.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

class NoRedirectHandler extends DefaultRedirectHandler {

    final GreeHttpExecuter outer;

    NoRedirectHandler(GreeHttpExecuter executer) {
      super();
      outer = executer;
    }

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
      // Redirects are never followed automatically; callers handle them.
      return false;
    }

}
