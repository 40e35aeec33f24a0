/*
 * Builds an InputWindowView for a signed-in user and configures it through the chained setters
 * ending in setUp. The test checks that the view shows, that the user's thumbnail loads and the
 * placeholder text is applied, and that clicks on the text area and on the thumbnail reach the
 * listener with the callback name.
 */
package net.talveren.asdk.core.dashboard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.platform.SocialEndpoints;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputWindowViewTest {

    @Test
    public void showsTheUsersThumbnailAndReportsClicks() throws InterruptedException {
        // The thumbnail URL comes from SocialEndpoints for the user that SignedIn.login returns.
        String thumbnail = SocialEndpoints.thumbnailUrl(SignedIn.login());
        Activity activity = Robolectric.setupActivity(Activity.class);
        InputWindowView view = new InputWindowView(activity);
        activity.setContentView(view);
        final List<String> clicks = new ArrayList<String>();
        view.setOnInputEventListener(new InputWindowView.OnInputEventListener() {
            public void onInputWindowClick(String callback, boolean enable) {
                clicks.add("input " + callback + " " + enable);
            }

            public void onThumbnailClick(String callback) {
                clicks.add("thumbnail " + callback);
            }
        });
        view.setType("mood").setPlaceHolder("What's up?").setProfileImageUrl(thumbnail).setCallback("onPost").setUp();
        assertTrue(view.show());

        final ImageView user = (ImageView) view.findViewById(RR.id("gree_dashboard_input_window_user_thumbnail"));
        // The six characters before the last four are read as hex RGB and made opaque: a URL
        // ending "/3366cc.png" gives 0xff3366cc.
        int colour = 0xff000000 | Integer.parseInt(thumbnail.substring(thumbnail.length() - 10, thumbnail.length() - 4), 16);
        // The pixel check makes the wait end only once the loaded thumbnail, not some earlier
        // drawable, is in place.
        SignedIn.await(() -> user.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) user.getDrawable()).getBitmap().getPixel(5, 5) == colour);
        assertEquals("What's up?", ((TextView) view.findViewById(RR.id("gree_dashboard_mood_post_placeholder"))).getText().toString());
        // For the "mood" type the camera icon is hidden.
        assertEquals(View.GONE, view.findViewById(RR.id("gree_dashboard_mood_post_icon_camera")).getVisibility());

        view.findViewById(RR.id("gree_dashboard_mood_post_text_area")).performClick();
        user.performClick();
        // The text-area click reports enable true, and both clicks carry "onPost" from
        // setCallback, in click order.
        assertEquals("[input onPost true, thumbnail onPost]", clicks.toString());
    }
}
