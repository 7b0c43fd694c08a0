/*
 * Starts a named worker thread per download that copies the URL's stream into the file, logs a
 * failure with the media id, and then reports the outcome.
 */
package storage;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a poster to a file on its own thread, then tells its listener, on success and failure
 * alike.
 */
public class PosterDownloader {

    public interface Listener {
        void onDownloadFinished(boolean success);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void download(String url, String path, String mediaId) {
        new Thread(() -> {
            boolean success = false;
            File file = new File(path);
            // Creates any missing parent folders, so the path may point into a folder not yet
            // made.
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                success = true;
            } catch (IOException e) {
                Log.e("PosterDownloader", "Poster of " + mediaId + " not downloaded: " + e);
            }
            // The listener is read once the copy ends and is called on the worker thread, not the
            // main thread.
            if (listener != null) {
                listener.onDownloadFinished(success);
            }
        }, "PosterDownloader").start();
    }
}
