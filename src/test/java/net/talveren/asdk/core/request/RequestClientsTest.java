/*
 * Covers the request clients and the response handling beneath them. After a sign-in before each
 * test, GeneralClient, SnsApiClient and BitmapClient (through BitmapClientWrapper) call core/echo
 * or core/image on the server. callback() records the converted body or a "failed" string in
 * mResult, which result() waits on. The last two tests build HTTP responses by hand. One has a
 * body stream that breaks part way and is fed to ResponseHandler; the other has a lowercase
 * location header read by ResponseLocationExtractor.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.talveren.asdk.core.request.helper.BitmapClientWrapper;
import net.talveren.asdk.core.notifications.SignedIn;
import net.talveren.asdk.core.util.Url;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicListHeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * Native graphics mode lets the decoded bitmap report real pixel values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestClientsTest {
    /**
     * Outcomes in arrival order. Tests read only the first one and clear the list before a second
     * request.
     */
    private final List<Object> mResult = new ArrayList<Object>();

    @Before
    public void setUp() throws InterruptedException {
        SignedIn.login();
    }

    /**
     * Success adds the converted body, and failure adds "failed <status> <body>", so one list
     * holds either outcome.
     */
    private <T> OnResponseCallback<T> callback() {
        return new OnResponseCallback<T>() {
            public void onSuccess(int status, HeaderIterator headers, T body) {
                mResult.add(body);
            }

            public void onFailure(int status, HeaderIterator headers, String body) {
                mResult.add("failed " + status + " " + body);
            }
        };
    }

    /**
     * Runs the main looper until a result arrives, then returns the first one.
     */
    private Object result() throws InterruptedException {
        SignedIn.await(() -> !mResult.isEmpty());
        return mResult.get(0);
    }

    @Test
    public void generalClientGetsTheAnswer() throws Exception {
        // The posted form body "mood=hello" must come back as the answer's body.
        new GeneralClient().oauth(Url.getGamesUrl() + "core/echo", "post", null,
                new StringEntity("mood=hello", "UTF-8"), false, this.<String>callback());
        assertEquals("mood=hello", result());
    }

    @Test
    public void generalClientsGzipFlagLeavesTheRequestAsynchronous() throws Exception {
        final StringEntity entity = new StringEntity("mood=hello", "UTF-8");
        // The call runs on its own thread, which is joined. The list is still empty afterwards, so
        // http with the gzip flag true returned without delivering. The answer only arrives once
        // result() runs the main looper.
        Thread caller = new Thread(() -> GeneralClient.http(Url.getGamesUrl() + "core/echo", "post", true, null,
                entity, this.<String>callback()));
        caller.start();
        caller.join();
        assertTrue(mResult.isEmpty());
        assertEquals("mood=hello", result());
    }

    @Test
    public void snsApiClientGetsTheAnswerOrTheReason() throws InterruptedException {
        new SnsApiClient().oauth(Url.getGamesUrl() + "core/echo", 1, null, "{\"a\":1}", false,
                this.<String>callback());
        assertEquals("{\"a\":1}", result());
        mResult.clear();
        // Uses an empty header map and ?status=409. The expected "failed 409
        // Conflict:{"code":409}" shows that onFailure gets the reason phrase, a colon and then the
        // response body.
        new SnsApiClient().oauth(Url.getGamesUrl() + "core/echo?status=409", 1, new HashMap<String, String>(),
                "{\"code\":409}", false, this.<String>callback());
        assertEquals("failed 409 Conflict:{\"code\":409}", result());
    }

    @Test
    public void bitmapClientGetsTheImage() throws InterruptedException {
        // A width of 6 and a pixel at (2,2) equal to 0xffcc3366 are expected, matching the size
        // and colour named in the requested path.
        new BitmapClientWrapper(new BitmapClient()).oauth(Url.getGamesUrl() + "core/image/6x4/cc3366.png",
                "get", null, false, this.<Bitmap>callback());
        Bitmap bitmap = (Bitmap) result();
        assertEquals(6, bitmap.getWidth());
        assertEquals(0xffcc3366, bitmap.getPixel(2, 2));
    }

    @Test
    public void bodyCutOffByAReadErrorIsAFailure() {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        BasicHttpEntity entity = new BasicHttpEntity();
        // The body stream yields the bytes {"a": and then throws IOException on the next read, so
        // the JSON is cut off.
        entity.setContent(new SequenceInputStream(new ByteArrayInputStream("{\"a\":".getBytes()), new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }));
        response.setEntity(entity);
        final String[] got = {null};
        new ResponseHandler<String>(new OnResponseCallback<String>() {
            public void onSuccess(int status, HeaderIterator headers, String body) {
                got[0] = "success " + body;
            }

            public void onFailure(int status, HeaderIterator headers, String body) {
                got[0] = "failure " + status;
            }
        }).onResponse(new ResponseHolder<String>(new StringConverter(), response));
        assertEquals("failure 0", got[0]);
    }

    @Test
    public void locationHeaderIsFoundInLowerCase() {
        HeaderIterator headers = new BasicListHeaderIterator(
                Arrays.<Header>asList(new BasicHeader("location", "http://sb.talveren.net/next")), null);
        // The holder is built with a null converter, status 302, the headers and "Found". The
        // location must be found even though the header name is lowercase.
        assertEquals("http://sb.talveren.net/next", new ResponseLocationExtractor<String>(
                new ResponseHolder<String>(null, 302, headers, "Found")).getLocation());
    }
}
