/*
 * Sends requests through JsonClient.http to the server's core/echo path and checks which callback
 * runs, with what status and body, folded into one string. The server is started before each test,
 * and send runs the main looper until a callback has set a result.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JsonClientTest {
    @Before
    public void setUp() {
        PlatformServer.start();
    }

    /** Sends through JsonClient.http and waits on the main looper for the callback: "status body". */
    static String send(String url, int method, String body) throws InterruptedException {
        // An AtomicReference holds the result, so a value set from another thread is seen by the
        // waiting test. It stays null until either callback runs.
        final AtomicReference<String> result = new AtomicReference<String>();
        new JsonClient().http(url, method, body, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int status, HeaderIterator headers, String response) {
                // Format is "ok <status> <body>", or "fail <status> <body>" below, so one string
                // comparison checks the branch, the status and the body.
                result.set("ok " + status + " " + response);
            }

            @Override
            public void onFailure(int status, HeaderIterator headers, String response) {
                result.set("fail " + status + " " + response);
            }
        });
        SignedIn.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void postReachesTheServerAndTheCallbackGetsTheBody() throws Exception {
        // The posted body {"coins":3} comes back with status 200, giving "ok 200 {"coins":3}".
        assertEquals("ok 200 {\"coins\":3}", send(Url.getGamesUrl() + "core/echo", 1, "{\"coins\":3}"));
    }

    @Test
    public void clientErrorReachesOnFailure() throws Exception {
        // With ?status=404 the answer is a 404. The client error must reach onFailure, whose body
        // here is "status=404".
        assertEquals("fail 404 status=404", send(Url.getGamesUrl() + "core/echo?status=404", 0, null));
    }
}
