package org.lorsavo.security.auth;

import java.security.Principal;

/**
 * A user, known by its name.
 */
public class User implements Principal {

    /**
     * Equality is Object's, so two Users with the same name are not equal.
     */
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
