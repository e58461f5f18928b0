package cn.telvebex.sdk.util;

import android.content.Context;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the SDK's Android resources by name.
 * The SDK ships no resources of its own; the app that uses it holds them (e.g. its strings
 * gc_billing_check_network, gc_billing_network_airplane and gc_billing_network_multi).
 */
public final class ResourceUtil {
    private static Context context;

    private ResourceUtil() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** The id of the app's string of this name, 0 if it has none. */
    public static int getStringId(String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
