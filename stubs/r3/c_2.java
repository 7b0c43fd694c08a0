// Stand-in for the Play Integrity service (its standard integrity manager): it is served by the Play
// Store, which these machines lack. Its token requests fail with the Play Store missing, unless a
// test set r3.a_2 to grant.
package r3;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class c_2 {

    /** The Play Integrity API's error code for a missing Play Store. */
    private static final int PLAY_STORE_NOT_FOUND = -2;
    private final boolean granting;

    c_2(boolean granting) {
        this.granting = granting;
    }

    /** Prepares a token provider for the request's cloud project. */
    public Task<c_3> a(a_2 request) {
        // Always completes with a provider; the Play Integrity service's prepare call can itself
        // fail.
        return Tasks.forResult(new c_3(granting, request.projectNumber));
    }

    /** A prepare request, built with a_2.c().b(projectNumber).a(). */
    public static class a_2 {

        private final long projectNumber;

        private a_2(long projectNumber) {
            this.projectNumber = projectNumber;
        }

        public static Builder c() {
            return new Builder();
        }

        public static class Builder {

            private long projectNumber;

            public Builder b(long projectNumber) {
                this.projectNumber = projectNumber;
                return this;
            }

            public a_2 a() {
                return new a_2(projectNumber);
            }
        }
    }

    /** A token request, built with d_2.a().b(requestHash).a(). */
    public static class d_2 {

        private final String requestHash;

        private d_2(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {

            private String requestHash;

            public Builder b(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public d_2 a() {
                return new d_2(requestHash);
            }
        }
    }

    /** A token. */
    public static class b_2 {

        private final String token;

        b_2(String token) {
            this.token = token;
        }

        public String a() {
            return token;
        }
    }

    /** A token provider. */
    public static class c_3 {

        private final boolean granting;
        private final long projectNumber;

        c_3(boolean granting, long projectNumber) {
            this.granting = granting;
            this.projectNumber = projectNumber;
        }

        public Task<b_2> a(d_2 request) {
            if (!granting) {
                // Refuses with one fixed code whatever the cause, whereas the Play Integrity
                // service reports the actual error.
                return Tasks.forException(new ApiException(new Status(PLAY_STORE_NOT_FOUND)));
            }
            // A readable string built from its inputs; the Play Integrity service returns an
            // encrypted token instead.
            return Tasks.forResult(new b_2("token:" + projectNumber + ":" + request.requestHash));
        }
    }
}
