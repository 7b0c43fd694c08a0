/*
 * A one-field record; the no-argument constructor fills in the 50 MB default.
 */
package config;

/**
 * How much of a stream VideoPreloadWorker caches, in megabytes.
 */
public record PreloadConfig(long cacheSizeMb) {

    public static final long DEFAULT_CACHE_SIZE_MB = 50;

    public PreloadConfig() {
        this(DEFAULT_CACHE_SIZE_MB);
    }
}
