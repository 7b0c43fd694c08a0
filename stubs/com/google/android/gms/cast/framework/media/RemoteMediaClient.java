// Stand-in for Google Cast (the remote media client of a session): Cast needs the Play services app
// and a Cast device, which these machines lack.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

import o2.h_2;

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

    public MediaInfo j() {
        return mediaInfo;
    }

    /** Seeks to the options' position. */
    public void I(h_2 options) {
        positionMs = options.positionMs();
    }

    public void K(double rate) {
        playbackRate = rate;
    }
}
