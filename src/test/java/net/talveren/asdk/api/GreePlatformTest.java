/*
 * Checks that GreePlatform.initialize copies into CoreData both the values in the given settings
 * XML resource and the entries of the options map, and that it sets the base that Url builds API
 * endpoints from.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import net.talveren.android.pf.greeapp58737a.R;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreePlatformTest {
    @Test
    public void initializeLoadsTheSettingsXmlAndTheOptions() {
        GreePlatform.initialize(RuntimeEnvironment.getApplication(), R.xml.gree_platform_configuration,
                Collections.<String, Object>singletonMap("isLaunchFromEntry", "true"));

        // The application id and consumer key come from the XML resource, while isLaunchFromEntry
        // comes from the options map.
        assertEquals("58737", CoreData.get("applicationId"));
        assertEquals("58737key", CoreData.get("consumerKey"));
        assertEquals("true", CoreData.get("isLaunchFromEntry"));
        // Url appends the action to the configured REST base.
        assertEquals("http://open-sb.talveren.net/api/rest/friend/@me", Url.getApiEndpointWithAction("/friend/@me"));
    }
}
