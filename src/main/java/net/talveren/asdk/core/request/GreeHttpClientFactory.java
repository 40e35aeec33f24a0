package net.talveren.asdk.core.request;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Makes the client GreeRequest sends through: the executer of GreeHttpExecuterFactory and the
 * bound authorizer; null while no authorizer is bound.
 */
public class GreeHttpClientFactory {
    public static GreeBaseClient getClient() {
        IAuthorizer authorizer = Injector.getInstance(IAuthorizer.class);
        // Before an authorizer is bound, callers get null and must check for it before sending.
        if (authorizer == null) {
            return null;
        }
        // A new client is made on each call, so an authorizer bound later is used from the next
        // call on.
        return new GreeBaseClient(GreeHttpExecuterFactory.getExecutor(), authorizer);
    }
}
