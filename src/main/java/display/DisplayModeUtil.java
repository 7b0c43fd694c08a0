package display;

import android.view.WindowManager;

/**
 * Sets the preferred display mode on window layout parameters.
 */
public abstract class DisplayModeUtil {

    /**
     * This only sets the field. The window uses it once these params are applied.
     */
    public static void setPreferredDisplayMode(WindowManager.LayoutParams windowAttrs, int modeId) {
        windowAttrs.preferredDisplayModeId = modeId;
    }

}
