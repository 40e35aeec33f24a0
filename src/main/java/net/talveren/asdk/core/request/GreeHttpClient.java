package net.talveren.asdk.core.request;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The SDK's HTTP client: Apache's client with the platform's connection and socket timeouts.
 */
public class GreeHttpClient extends DefaultHttpClient {
    private static final int TIMEOUT_MILLIS = 30000;

    public GreeHttpClient() {
        super();
        // Both values are in milliseconds: 30 s to connect, then up to 30 s of silence between
        // packets.
        getParams().setIntParameter("http.connection.timeout", TIMEOUT_MILLIS);
        getParams().setIntParameter("http.socket.timeout", TIMEOUT_MILLIS);
    }
}
