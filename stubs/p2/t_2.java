// Stand-in for Google Cast (the session manager): Cast needs the Play services app and a Cast
// device, which these machines lack.
package p2;

public class t_2 {

    private volatile e_2 currentSession;

    /** The current session, or null. */
    public e_2 c() {
        return currentSession;
    }

    public void setCurrentSession(e_2 session) {
        currentSession = session;
    }
}
