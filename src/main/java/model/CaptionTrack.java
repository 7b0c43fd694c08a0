package model;

/**
 * A caption track of the media: its WebVTT file's URL, label and language.
 */
public record CaptionTrack(String url, String label, String language) {
}
