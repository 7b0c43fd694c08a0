/*
 * Holds an error's values and renders them as one line; the four-argument constructor marks the
 * error not recoverable.
 */
package validation;

/**
 * An error reported by an outside service, with its code and message. Its description leaves the
 * cause out.
 */
public class ServiceError {

    private final String service;
    private final int code;
    private final String message;
    private final boolean recoverable;

    public ServiceError(String service, int code, Throwable cause, String message, boolean recoverable) {
        this.service = service;
        this.code = code;
        this.message = message;
        this.recoverable = recoverable;
    }

    public ServiceError(String service, int code, Throwable cause, String message) {
        this(service, code, cause, message, false);
    }

    /**
     * One readable line: the service, the code and the message.
     */
    public String describe() {
        // Service "meta", code 1252 and message "Network error" give "meta error 1252: Network
        // error", with " (recoverable)" before the colon when set.
        return service + " error " + code + (recoverable ? " (recoverable): " : ": ") + message;
    }
}
