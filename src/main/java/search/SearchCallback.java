/*
 * CaptionSearcher calls one of the two methods per search, on the main thread.
 */
package search;

import java.util.List;

/**
 * Receives a caption search's matches, or why it failed.
 */
public interface SearchCallback {

    enum Failure {
        CAPTION_NOT_SELECTED, INVALID_FILE_URL, NETWORK_ERROR, UNABLE_TO_PARSE_CAPTION_FILE
    }

    void onResults(List<CaptionMatch> captionMatchResults);

    void onError(Failure signal);
}
