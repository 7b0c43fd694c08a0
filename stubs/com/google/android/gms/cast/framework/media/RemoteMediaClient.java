// Stand-in for Google Cast (the remote media client of a session): Cast needs the Play services app
// and a Cast device, which these machines lack.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaSeekOptions;

/**
 * The playback state of the media on the Cast device; the host's part sets it.
 */
public class RemoteMediaClient {

    private final MediaInfo mediaInfo;
    public long positionMs;
    public long durationMs;
    public boolean playing;
    public boolean captionsOn;
    public double playbackRate = 1;

    public RemoteMediaClient(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Seeks to the options' position. */
    public void seek(MediaSeekOptions options) {
        // Sets the field at once; Cast sends the seek to the receiver and returns a PendingResult.
        positionMs = options.getPosition();
    }

    public void setPlaybackRate(double rate) {
        playbackRate = rate;
    }
}
