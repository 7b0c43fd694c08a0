// Stand-in for Google Cast (the cast context): Cast needs the Play services app and a Cast device,
// which these machines lack.
package p2;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

/**
 * The shared cast context. The host's part (the start, a test) sets the current session on
 * SESSION_MANAGER.
 */
public class b_2 {

    public static final t_2 SESSION_MANAGER = new t_2();
    private static b_2 shared;

    /** Completes with the shared cast context once its creation has run on executor. */
    public static Task<b_2> e(Context context, Executor executor) {
        return Tasks.call(executor, () -> {
            synchronized (b_2.class) {
                if (shared == null) {
                    shared = new b_2();
                }
                return shared;
            }
        });
    }

    public t_2 d() {
        return SESSION_MANAGER;
    }
}
