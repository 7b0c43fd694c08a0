/*
 * Returns the app-private internal folder, which needs no storage permission and is removed with
 * the app.
 */
package storage;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The app's own files folder, where preloaded posters are kept.
     */
    public static File getStorageDir(Context context) {
        return context.getFilesDir();
    }
}
