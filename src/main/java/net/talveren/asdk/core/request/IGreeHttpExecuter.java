package net.talveren.asdk.core.request;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/** Sends a request; null when no response came. */
public interface IGreeHttpExecuter {
    /**
     * Callers must check for null before reading the status or the entity.
     */
    HttpResponse execute(HttpUriRequest request);
}
