// Stand-in for Google Cast (the cast context): Cast needs the Play services app and a Cast device,
// which these machines lack.
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

/**
 * The shared cast context. The host's part (the start, a test) sets the current session on
 * SESSION_MANAGER.
 */
public class CastContext {

    public static final SessionManager SESSION_MANAGER = new SessionManager();
    private static CastContext shared;

    /** Completes with the shared cast context once its creation has run on executor. */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        // Needs no OptionsProvider in the manifest, unlike Cast, whose getSharedInstance fails
        // without one.
        return Tasks.call(executor, () -> {
            synchronized (CastContext.class) {
                if (shared == null) {
                    shared = new CastContext();
                }
                return shared;
            }
        });
    }

    public SessionManager getSessionManager() {
        return SESSION_MANAGER;
    }
}
