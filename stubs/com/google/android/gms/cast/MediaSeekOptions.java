// Stand-in for Google Cast (media seek options): Cast needs the Play services app, which these
// machines lack.
package com.google.android.gms.cast;

/**
 * Where to seek to, built with new MediaSeekOptions.Builder().setPosition(positionMs).build().
 */
public class MediaSeekOptions {

    private final long positionMs;

    private MediaSeekOptions(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getPosition() {
        return positionMs;
    }

    public static class Builder {

        private long positionMs;

        public Builder setPosition(long positionMs) {
            this.positionMs = positionMs;
            return this;
        }

        public MediaSeekOptions build() {
            return new MediaSeekOptions(positionMs);
        }
    }
}
