/*
 * Translates a Play Integrity error code by its position in one fixed table, with no other state.
 */
package errors;

/**
 * Maps the Play Integrity API's error codes to this library's response codes, 1250 to 1267;
 * 1270 stands for any other error, 1271 for Play services being unavailable.
 */
public final class IntegrityErrorCodes {

    /**
     * The Play Integrity error codes in response code order: API not available, Play Store not
     * found, network error, app not installed, Play services not found, app UID mismatch, too many
     * requests, cannot bind to service, Google server unavailable, Play Store outdated, Play
     * services outdated, invalid cloud project number, request hash too long, transient client
     * error, initialization needed, initialization failed, invalid argument, internal error.
     */
    private static final int[] API_CODES =
            {-1, -2, -3, -5, -6, -7, -8, -9, -12, -14, -15, -16, -17, -18, -19, -20, -22, -100};

    private IntegrityErrorCodes() {
    }

    /**
     * Linear search over 18 entries: -3 sits at index 2 and gives 1252, -100 at index 17 gives
     * 1267, and an unlisted code such as -4 gives 1270.
     */
    public static int toResponseCode(int apiCode) {
        for (int i = 0; i < API_CODES.length; i++) {
            if (API_CODES[i] == apiCode) {
                return 1250 + i;
            }
        }
        return 1270;
    }
}
