package net.talveren.asdk.core;

import android.content.Context;

/**
 * Resource ids by type and name, looked up at run time in the application's package; 0 when there
 * is no such resource.
 */
public class RR {
    private static int get(String type, String name) {
        Core core = Core.getInstance();
        // A missing Core or a null name gives 0, the same as a missing resource, so callers cannot
        // tell the cases apart.
        if (core == null || name == null) {
            return 0;
        }
        Context context = core.getContext();
        // getIdentifier returns 0 for an unknown name; type is the resource folder name, such as
        // "string".
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int anim(String name) {
        return get("anim", name);
    }

    public static int array(String name) {
        return get("array", name);
    }

    public static int drawable(String name) {
        return get("drawable", name);
    }

    public static int id(String name) {
        return get("id", name);
    }

    public static int integer(String name) {
        return get("integer", name);
    }

    public static int layout(String name) {
        return get("layout", name);
    }

    public static int string(String name) {
        return get("string", name);
    }
}
