/*
 * Three public final fields set once in the constructor; error refers to the same ServiceError
 * object that was passed in.
 */
package validation;

/**
 * The outcome of a validity check: its response code, message and the error behind it.
 */
public class ValidityResult {

    public final int code;
    public final String message;
    public final ServiceError error;

    public ValidityResult(int code, String message, ServiceError error) {
        this.code = code;
        this.message = message;
        this.error = error;
    }
}
