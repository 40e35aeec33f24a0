/*
 * Checks who TaskEventDispatcher delivers to. A listener unregistered before the dispatch gets
 * nothing. An event dispatched with 5 and 1002 reaches only a listener registered with the flag
 * true. The first test uses the injected dispatcher and the second a new one.
 */
package net.talveren.asdk.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.GreePlatformListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskEventDispatcherTest {
    @Test
    public void deliversToRegisteredListenersOnly() {
        final List<String> got = new ArrayList<String>();
        GreePlatformListener.TaskEventListener kept = new GreePlatformListener.TaskEventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                // getClassType and getEventType return the first two dispatchEvent arguments from
                // the params map, so dispatching with 0 and 9 records 0/9.
                got.add("kept " + GreePlatformListener.getClassType(params) + "/" + GreePlatformListener.getEventType(params));
            }
        };
        GreePlatformListener.TaskEventListener dropped = new GreePlatformListener.TaskEventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                got.add("dropped");
            }
        };
        TaskEventDispatcher dispatcher = Injector.getInstance(TaskEventDispatcher.class);
        dispatcher.registerTaskEventListener(kept, false);
        dispatcher.registerTaskEventListener(dropped, false);
        // Removing it before the dispatch shows that unregistering takes effect at once.
        dispatcher.unRegisterTaskEventListener(dropped);

        dispatcher.dispatchEvent(0, 9, this, null);

        assertEquals("[kept 0/9]", got.toString());
    }

    @Test
    public void privateEventsReachOnlyPrivilegedListeners() {
        final List<String> got = new ArrayList<String>();
        GreePlatformListener.TaskEventListener privileged = params -> got.add("privileged");
        GreePlatformListener.TaskEventListener plain = params -> got.add("plain");
        // A new dispatcher keeps listeners registered on the injected instance out of this result.
        TaskEventDispatcher dispatcher = new TaskEventDispatcher();
        dispatcher.registerTaskEventListener(privileged, true);
        dispatcher.registerTaskEventListener(plain, false);

        // The assertion shows that this pair goes only to listeners registered with true.
        dispatcher.dispatchEvent(5, 1002, this, null);

        assertEquals("[privileged]", got.toString());
    }
}
