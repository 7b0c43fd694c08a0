/*
 * Holds the Android context, package name and cloud project number that PlayIntegrityHelper reads
 * for each request. All three are fixed at construction and only read afterwards.
 */
package playintegrity;

import android.content.Context;

public class IntegrityConfig {
    private final String packageName;
    private final String cloudProjectNumber;
    private final Context context;
    public IntegrityConfig(Context context, String packageName, String cloudProjectNumber) {
        this.context = context;
        this.cloudProjectNumber = cloudProjectNumber;
        this.packageName = packageName;
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCloudProjectNumber() {
        return cloudProjectNumber;
    }
}
