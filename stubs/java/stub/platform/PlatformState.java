/*
 * Part of the platform server stand-in (PlatformServer): what the stand-in has issued, shared by
 * the areas' endpoints, so that later requests are answered from it.
 */
package stub.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlatformState {
    /** Access token issued → id of the user it was issued to. */
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();
    /** User id → nickname of the users created. */
    public static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PlatformState() {
    }

    /** A new id, unique in this run. */
    public static String newId() {
        return String.valueOf(NEXT_ID.getAndIncrement());
    }
}
