/*
 * Three records of values only; Caption and Poster hold strings, and isAudioOnly is a primitive
 * that cannot be null.
 */
package options;

import java.util.List;

/**
 * A media's player options: its caption files, its posters and whether it plays as audio only.
 */
public record PlayerOption(List<Caption> captions, List<Poster> posters, boolean isAudioOnly) {

    public record Caption(String url, String label, String language) {
    }

    public record Poster(String url) {
    }
}
