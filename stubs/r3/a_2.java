// Stand-in for the Play Integrity service (its manager factory): it is served by the Play Store,
// which these machines lack. It refuses tokens unless a test's own call sets it to grant.
package r3;

import android.content.Context;

public class a_2 {

    private static volatile boolean granting;

    /** For tests only: providers prepared after this call grant tokens (true) or refuse them. */
    public static void setGranting(boolean grant) {
        granting = grant;
    }

    public static c_2 a(Context context) {
        return new c_2(granting);
    }
}
