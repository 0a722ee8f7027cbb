/*
 * Fills JAAS callbacks from a fixed username and password. handle walks the array in order,
 * setting the name on each NameCallback and the password on each PasswordCallback. It stops at the
 * first callback of any other type by throwing UnsupportedCallbackException, and callbacks before
 * that one are left already filled.
 */
package org.lorsavo.security.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of a login module with
 * the username and password it was given.
 */
public class SimpleCallbackHandler implements CallbackHandler {

    private final String username;
    /**
     * A null password makes handle throw NullPointerException as soon as a PasswordCallback comes
     * up.
     */
    private final String password;

    public SimpleCallbackHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
