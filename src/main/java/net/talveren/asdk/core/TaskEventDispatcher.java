/*
 * Fans out task events to registered listeners, each kept in a weak-keyed map with a flag saying
 * whether it may also receive private events. dispatchEvent writes the category, type and source
 * object into the parameter map, then walks the listeners under a lock on that map and calls
 * onEvent on each one allowed to see the event. Registration and removal take the same lock.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.GreePlatformListener.TaskEventListener;

public class TaskEventDispatcher {
    private static final String TAG = "TaskEventDispatcher";
    /**
     * Class or event type codes at or above this value make an event private.
     */
    public static final int PRIVATE_LISTENER_BASE = 1000;
    /**
     * Weak keys let a listener that nothing else references drop out without being unregistered.
     */
    private WeakHashMap<TaskEventListener, Boolean> listeners;

    public TaskEventDispatcher() {
        super();
        listeners = new WeakHashMap<GreePlatformListener.TaskEventListener, Boolean>();
    }

    /**
     * Public only when both codes are below the base; for example eventType 5 with classType 1200
     * is private.
     */
    public static boolean isPublic(final Map<String, Object> params) {
        int eventType = GreePlatformListener.getEventType(params);
        int classType = GreePlatformListener.getClassType(params);
        if (eventType < PRIVATE_LISTENER_BASE && classType < PRIVATE_LISTENER_BASE) {
            return true;
        } else {
            return false;
        }
    }

    public void dispatchEvent(int apiCategory, int apiType, Object object,
            Map<String, Object> params) {
        // A non-null map from the caller is written into directly, so the caller sees the three
        // added keys.
        Map<String, Object> _params = params == null ? new HashMap<String, Object>() : params;
        _params.put("classType", apiCategory);
        _params.put("eventType", apiType);
        _params.put("instance", object);
        GLog.v(TAG, "Trying to send event class:" + apiCategory + " event:" + apiType + " params"
                + _params);
        synchronized (listeners) {
            Iterator<TaskEventListener> iterator = listeners.keySet().iterator();
            while (iterator.hasNext()) {
                TaskEventListener listener = iterator.next();
                if (listener == null) {
                    continue;
                }
                // Listeners registered without the flag only receive public events.
                boolean hasPrivateSignature = listeners.get(listener).booleanValue();
                if (isPublic(_params) || hasPrivateSignature) {
                    listener.onEvent(_params);
                }
            }
        }
    }

    public void registerTaskEventListener(TaskEventListener listener, boolean hasPrivateSignature) {
        GLog.v(TAG, "registerEventListener " + listener);
        synchronized (listeners) {
            listeners.put(listener, Boolean.valueOf(hasPrivateSignature));
        }
    }

    public void unRegisterTaskEventListener(TaskEventListener listener) {
        GLog.v(TAG, "unRegisterEventListener " + listener);
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
