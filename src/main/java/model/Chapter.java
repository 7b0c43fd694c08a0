/*
 * toString gives the title, so lists of chapters show their names.
 */
package model;

/**
 * A chapter of the media, starting at startTime seconds.
 */
public record Chapter(String title, double startTime) {

    @Override
    public String toString() {
        return title;
    }
}
