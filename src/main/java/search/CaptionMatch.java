package search;

/**
 * A caption cue that holds the searched text, starting at startTimeMillis.
 */
public record CaptionMatch(long startTimeMillis, String text) {
}
