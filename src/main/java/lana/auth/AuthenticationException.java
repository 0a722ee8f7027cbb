package lana.auth;

/**
 * Thrown when a user could not be authenticated.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
	super(message);
    }

    /**
     * With only a cause, the message is the cause's toString(), or null when there is no cause.
     */
    public AuthenticationException(Throwable cause) {
	super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
	super(message, cause);
    }
}
