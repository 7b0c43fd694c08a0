// Stand-in for Google Cast (the session manager): Cast needs the Play services app and a Cast
// device, which these machines lack.
package com.google.android.gms.cast.framework;

public class SessionManager {

    private volatile CastSession currentSession;

    /** The current session, or null. */
    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Cast's SessionManager has no such setter.
     */
    public void setCurrentSession(CastSession session) {
        currentSession = session;
    }
}
