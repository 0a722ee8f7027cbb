package lana.auth;

/**
 * Thrown when the user store could not be accessed.
 */
public class AccessException extends Exception {

    /**
     * Always built around the failure that kept the user store out of reach.
     */
    public AccessException(Throwable cause) {
	super(cause);
    }
}
