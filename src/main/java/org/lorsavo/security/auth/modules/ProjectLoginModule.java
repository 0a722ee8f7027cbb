package org.lorsavo.security.auth.modules;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.module.Krb5LoginModule;

/**
 * Kerberos login: hands on to the JDK's Krb5LoginModule, which asks the
 * callback handler for name and password and uses neither ticket cache
 * nor keytab. KDC and realm come from the <code>java.security.krb5.kdc</code>
 * and <code>java.security.krb5.realm</code> system properties.
 */
public class ProjectLoginModule implements LoginModule {

    /**
     * One delegate per instance, holding the state that login() leaves for commit(), abort() or
     * logout().
     */
    private final LoginModule krb5 = new Krb5LoginModule();

    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {
        // Null maps become empty ones, so the delegate never gets null. Empty options leave the
        // delegate on its defaults.
        krb5.initialize(subject, callbackHandler,
                sharedState != null ? sharedState : new HashMap<String, Object>(),
                options != null ? options : new HashMap<String, Object>());
    }

    public boolean login() throws LoginException {
        return krb5.login();
    }

    public boolean commit() throws LoginException {
        return krb5.commit();
    }

    public boolean abort() throws LoginException {
        return krb5.abort();
    }

    public boolean logout() throws LoginException {
        return krb5.logout();
    }
}
