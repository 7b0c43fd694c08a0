/*
 * Searches on a fresh thread per call: search opens the track's URL as UTF-8 text, findCues walks
 * it cue by cue, and parseTimestamp converts each cue's start to milliseconds. The outcome is
 * posted through the one main-looper Handler. Caught exceptions become SearchCallback.Failure
 * values by their type, and a null track fails without any fetch.
 */
package captions;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.CaptionTrack;
import search.CaptionMatch;
import search.SearchCallback;

/**
 * Searches a caption track's WebVTT file, fetched from its URL off the main thread, for the cues
 * whose text holds a query, ignoring case. The callback is called on the main thread.
 */
public class CaptionSearcher {

    /**
     * Built on the main Looper, so posted Runnables run on the main thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void search(CaptionTrack track, String query, SearchCallback callback) {
        new Thread(() -> {
            SearchCallback.Failure failure = null;
            List<CaptionMatch> matches = null;
            try {
                if (track == null) {
                    failure = SearchCallback.Failure.CAPTION_NOT_SELECTED;
                } else {
                    URL url = new URL(track.url());
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                        // The query is lower-cased once here, and each cue's text in findCues,
                        // both with Locale.ROOT, so case is ignored the same way under every
                        // device locale.
                        matches = findCues(reader, query.toLowerCase(Locale.ROOT));
                    }
                }
            } catch (MalformedURLException e) {
                // Caught before IOException, its superclass, so a URL such as "no scheme here"
                // gets its own failure.
                failure = SearchCallback.Failure.INVALID_FILE_URL;
            } catch (IOException e) {
                failure = SearchCallback.Failure.NETWORK_ERROR;
            } catch (IllegalArgumentException e) {
                // Covers the header check in findCues and, since NumberFormatException extends
                // IllegalArgumentException, a cue timestamp that parseTimestamp cannot read.
                failure = SearchCallback.Failure.UNABLE_TO_PARSE_CAPTION_FILE;
            }
            // Copied into effectively final locals because the posted lambda may only capture such
            // variables.
            SearchCallback.Failure result = failure;
            List<CaptionMatch> found = matches;
            mainHandler.post(() -> {
                if (result != null) {
                    callback.onError(result);
                } else {
                    callback.onResults(found);
                }
            });
        }).start();
    }

    private static List<CaptionMatch> findCues(BufferedReader reader, String query) throws IOException {
        String line = reader.readLine();
        // UTF-8 decoding keeps a leading byte order mark as U+FEFF, so it is removed before the
        // header is checked.
        if (line == null || !line.replace("\uFEFF", "").startsWith("WEBVTT")) {
            throw new IllegalArgumentException("Not a WebVTT file");
        }
        List<CaptionMatch> matches = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            // Only timing lines start a cue, so blank lines and cue identifiers such as "1" are
            // skipped here.
            if (!line.contains("-->")) {
                continue;
            }
            long start = parseTimestamp(line.substring(0, line.indexOf("-->")).trim());
            StringBuilder text = new StringBuilder();
            // Cue text runs to the next empty line or the end of the file, and its lines are
            // joined with newlines.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
            // An empty query is contained in every text, so it matches every cue.
            if (text.toString().toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(new CaptionMatch(start, text.toString()));
            }
        }
        return matches;
    }

    /**
     * Milliseconds of a cue timestamp, "mm:ss.ttt" or "hh:mm:ss.ttt".
     */
    private static long parseTimestamp(String timestamp) {
        String[] parts = timestamp.split(":");
        long minutes = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            minutes = minutes * 60 + Long.parseLong(parts[i]);
        }
        // Each field before the seconds is folded in base 60: "01:02:03.250" gives 62 minutes, so
        // 3,720,000 plus 3,250 makes 3,723,250 ms.
        return minutes * 60_000 + Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
    }
}
