/*
 * Immutable outcome of one integrity request: either a token, or a failure with an error code and
 * message, together with the project number it was requested for.
 */
package playintegrity;

import java.io.Serializable;

public final class IntegrityResult implements Serializable {

    public final int errorCode;
    public final String errorMessage;
    public final String token;
    public final String cloudProjectNumber;
    public final boolean failed;

    public IntegrityResult(String token, String cloudProjectNumber, boolean failed,
                           int errorCode, String errorMessage) {
        this.token = token;
        this.cloudProjectNumber = cloudProjectNumber;
        this.failed = failed;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getToken() {
        return token;
    }

    /**
     * Needs both a non-empty project number and a non-empty token, so a failure result, which
     * always carries a null token, is never valid.
     */
    public boolean isValid() {
        return cloudProjectNumber != null && !cloudProjectNumber.isEmpty()
                && getToken() != null && !getToken().isEmpty();
    }

    public boolean isFailed() {
        // The failed flag alone is not enough; with a null or empty project number this returns
        // false.
        return cloudProjectNumber != null && !cloudProjectNumber.isEmpty() && failed;
    }

    @Override
    public String toString() {
        return token == null ? "null" : token;
    }
}
