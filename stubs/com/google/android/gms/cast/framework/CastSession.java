// Stand-in for Google Cast (a cast session): Cast needs the Play services app and a Cast device,
// which these machines lack.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * A session with a device, playing a media, at a volume from 0.0 to 1.0.
 */
public class CastSession {

    private final CastDevice device;
    /**
     * A field here; Cast offers getRemoteMediaClient().
     */
    public final RemoteMediaClient client;
    private double volume;

    public CastSession(String deviceName, MediaInfo media) {
        device = new CastDevice(deviceName);
        client = new RemoteMediaClient(media);
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public double getVolume() {
        return volume;
    }

    /**
     * Only stored; Cast sends it to the device.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }
}
