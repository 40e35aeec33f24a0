/*
 * Lazily creates and caches one instance per requested class in a static map, under the class
 * lock, so concurrent callers get the same object. create builds the context-free services first.
 * The storage, performance and image services need the context from Core, so they are neither made
 * nor cached until Core is initialized, and a later call can still create them. reset empties the
 * cache, and bind replaces an entry with a given instance.
 */
package net.talveren.asdk.core;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceManager;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.cache.ImageCache;
import net.talveren.asdk.core.cache.ImageFetcher;
import net.talveren.asdk.core.notifications.MessageDispatcher;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.storage.LocalStorage;

/**
 * Hands out the one instance of each SDK service, made on first request; null for a class with no
 * binding.
 */
public class Injector {
    private static final Map<Class<?>, Object> sInstances = new HashMap<Class<?>, Object>();

    public static synchronized <T> T getInstance(Class<T> type) {
        Object instance = sInstances.get(type);
        // A null result is not cached, so the class is tried again on the next call.
        if (instance == null) {
            instance = create(type);
            if (instance != null) {
                sInstances.put(type, instance);
            }
        }
        // cast passes null through for a class with no binding.
        return type.cast(instance);
    }

    static synchronized void reset() {
        sInstances.clear();
    }

    /** Binds the given instance in place of the one getInstance would make. */
    public static synchronized <T> void bind(Class<T> type, T instance) {
        sInstances.put(type, instance);
    }

    private static Object create(Class<?> type) {
        Core core = Core.getInstance();
        Context context = core == null ? null : core.getContext();
        if (type == Gson.class) {
            return new Gson();
        } else if (type == TaskEventDispatcher.class) {
            return new TaskEventDispatcher();
        } else if (type == NotificationCounts.class) {
            return new NotificationCounts();
        } else if (type == IAuthorizer.class) {
            return new AuthorizerCore();
        } else if (type == MessageDispatcher.class) {
            return new MessageDispatcher();
        } else if (context == null) {
            return null;
        } else if (type == JSONStorage.class) {
            return new JSONStorage(context);
        } else if (type == LocalStorage.class) {
            return new LocalStorage(context);
        } else if (type == IPerformanceManager.class) {
            return new PerformanceManager(context);
        } else if (type == ImageFetcher.class) {
            // The fetcher is given its image cache before the pair is cached as one instance.
            return new ImageFetcher(context).setImageCache(new ImageCache(context));
        }
        return null;
    }
}
