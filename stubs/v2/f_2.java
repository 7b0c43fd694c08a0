// Stand-in for Google Play services availability: the Play services app can't run on these machines.
package v2;

import android.content.Context;
import android.content.pm.PackageManager;

public class f_2 {

    private static final f_2 INSTANCE = new f_2();

    public static f_2 m() {
        return INSTANCE;
    }

    /** 0 (success) when the Play services package is installed on the device, else 1 (missing). */
    public int f(Context context) {
        try {
            // This stub only checks that the package is installed; the real availability check
            // also reports outdated, disabled or invalid installs.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
