/*
 * Small static helpers with no shared state.
 */
package util;

import android.content.Context;
import android.util.Log;

public final class Utils {

    private Utils() {
    }

    /**
     * The index of the first entry equal to value, or null when there is none.
     */
    public static Integer indexOfValue(float[] values, float value) {
        for (int i = 0; i < values.length; i++) {
            // Exact float equality: 1f in {0.5f, 1f, 1.5f} gives 1, and NaN never matches.
            if (values[i] == value) {
                return i;
            }
        }
        return null;
    }

    /**
     * The string resource resId, in the context's locale, that key names.
     */
    public static String getLocalizedString(Context context, String key, int resId) {
        return context.getString(resId);
    }

    /**
     * True when name holds a dot with a segment after it, as in "com.example".
     */
    public static boolean hasDot(String name) {
        // split drops trailing empty parts: "a.b" and ".a" give true, while "a." and "abc" give
        // false.
        return name != null && name.split("\\.").length > 1;
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
