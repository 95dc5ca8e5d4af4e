package zero.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the runtime's global context, a small replacement written for this module: a thread-safe map of URI to
 * value, filled by the caller (the runtime, the example, the tests).
 */
public final class GlobalContext {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<String, Object>();

    private GlobalContext() {
    }

    /**
     * @param uri The URI.
     * @return The value at the URI, or <code>null</code> if there is none.
     */
    public static Object zget(String uri) {
        return VALUES.get(uri);
    }

    /**
     * @param uri   The URI.
     * @param value The value to put at the URI.
     */
    public static void zput(String uri, Object value) {
        VALUES.put(uri, value);
    }
}
