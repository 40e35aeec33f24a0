/*
 * Checks PushNotificationRequest against the server that SignedIn.login starts. A request with a
 * body and two recipients is posted, and the answer is parsed to confirm that both reached the
 * server intact. It then shows that exec throws IllegalStateException, even with a null listener,
 * when either the body or the recipients are missing.
 */
package net.talveren.asdk.core.notifications.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.talveren.asdk.core.notifications.SignedIn;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationRequestTest {
    @Test
    public void postsBodyAndRecipientsAndRefusesWithoutThem() throws Exception {
        SignedIn.login();
        // Holds the response on success or "failure <code>" on failure. It stays null until either
        // callback runs, which is what the await below polls for.
        final String[] answer = {null};
        new PushNotificationRequest().setBody("Come to the live!").setRecipients(new String[] {"1001", "1002"})
                .exec(new PushNotificationRequest.PushNotificationRequestListener() {
                    public void onSuccess(int code, HeaderIterator headers, String response) {
                        answer[0] = response;
                    }

                    public void onFailure(int code, HeaderIterator headers, String response) {
                        answer[0] = "failure " + code;
                    }
                });
        SignedIn.await(() -> answer[0] != null);
        // The answer carries the posted entry under "entry", so the body and the second recipient
        // (index 1 = "1002") show that text and order were kept. A "failure" string would not
        // parse as JSON, so the test fails here.
        JSONObject sent = new JSONObject(answer[0]).getJSONObject("entry");
        assertEquals("Come to the live!", sent.getString("body"));
        assertEquals("1002", sent.getJSONArray("recipients").getString(1));

        // Each refusal case passes a null listener. The exception must come from exec itself, or
        // fail() is reached.
        try {
            new PushNotificationRequest().setRecipients(new String[] {"1001"}).exec(null);
            fail("no body");
        } catch (IllegalStateException expected) {
        }
        try {
            new PushNotificationRequest().setBody("hi").exec(null);
            fail("no recipients");
        } catch (IllegalStateException expected) {
        }
    }
}
