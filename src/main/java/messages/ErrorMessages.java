/*
 * Looks up a message by response code in one table indexed from 1250.
 */
package messages;

/**
 * A short message for each integrity response code.
 */
public final class ErrorMessages {

    /**
     * Same order as IntegrityErrorCodes' table, so the 18 entries cover 1250 to 1267.
     */
    private static final String[] MESSAGES = {
            "Integrity API not available", "Play Store not found", "Network error", "App not installed",
            "Play services not found", "App UID mismatch", "Too many requests", "Cannot bind to service",
            "Google server unavailable", "Play Store needs an update", "Play services need an update",
            "Invalid cloud project number", "Request hash too long", "Transient client error",
            "Integrity initialization needed", "Integrity initialization failed", "Invalid argument",
            "Internal error"};

    private ErrorMessages() {
    }

    public static String forCode(int code) {
        // 1252 gives "Network error"; 1271 gets its own text, and 1270 or any other code gets the
        // generic one.
        if (code >= 1250 && code < 1250 + MESSAGES.length) {
            return MESSAGES[code - 1250];
        }
        return code == 1271 ? "Play services unavailable" : "Integrity check failed";
    }
}
