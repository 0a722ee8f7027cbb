/*
 * Tests ArchiveUserAuthImpl against a local LDAP server and a Kerberos KDC. Each test gets a
 * fresh, setter-configured instance and works with its own user ids, because only one test deletes
 * an entry. The tests cover saving, updating, password handling, authentication, lookup and
 * deletion through the same API. Two tests configure the class in other ways: by system
 * properties, and by JNDI resources served from the proxy-based context factory defined here.
 */
package org.lorsavo.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import lana.auth.ArchiveUser;
import lana.auth.AuthenticationException;
import nl.zendatix.common.catalina.KerberosJndiResource;
import nl.zendatix.common.catalina.LdapJndiResource;
import nl.zendatix.latimpl.auth.authentication.UnixCrypt;

import org.junit.Test;

/** Runs against the servers of stubs/servers.sh. */
public class ArchiveUserAuthImplTest {

    /**
     * The base DN sits in the URL's path and matches the principal and user DN suffix set below.
     */
    private static final String URL = "ldap://127.0.0.1:3389/dc=example";

    /**
     * Sets every connection setting explicitly. It builds the per-test instance and also serves as
     * an independent reader in the system-property test.
     */
    private static ArchiveUserAuthImpl configured() {
        ArchiveUserAuthImpl api = new ArchiveUserAuthImpl();
        api.setLdapUrl(URL);
        api.setLdapPrincipal("cn=admin,dc=example");
        api.setLdapCredentials("secret");
        api.setUserDnSuffix(",dc=example");
        api.setKerberosKdc("127.0.0.1");
        api.setKerberosRealm("CORP.EXAMPLE");
        return api;
    }

    /**
     * An instance field, so JUnit's new test object for each method gives each test its own
     * client.
     */
    private final ArchiveUserAuthImpl api = configured();

    /**
     * Fills every attribute the found-user assertions check. It does not set pw, so the password
     * argument of save decides what is stored.
     */
    private static ArchiveUser user(String uid) {
        ArchiveUser user = new ArchiveUser();
        user.username = uid;
        user.givenName = "Jane";
        user.surName = "Doe";
        user.mail = "jane.doe@org.example";
        user.organizationName = "Example Institute";
        user.damlrPersonHostingInstitute = "EXLI";
        return user;
    }

    /**
     * Passes only when authenticate throws AuthenticationException. Any other exception propagates
     * and errors the test instead of counting as a rejection.
     */
    private static void assertFails(ArchiveUserAuthImpl api, String uid, String pw) {
        try {
            api.authenticate(uid, pw);
            fail("authenticated " + uid + " with a wrong password");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void savesNewUserThatAuthenticatesAndIsFound() throws Exception {
        api.save(user("new@org.example"), "pw-new");
        api.authenticate("new@org.example", "pw-new");
        // Authenticates once by id string and once by user object, covering both overloads.
        api.authenticate(user("new@org.example"), "pw-new");
        ArchiveUser found = api.get("new@org.example");
        assertEquals("Jane", found.givenName);
        assertEquals("Doe", found.surName);
        assertEquals("jane.doe@org.example", found.mail);
        assertEquals("Example Institute", found.organizationName);
        assertEquals("EXLI", found.damlrPersonHostingInstitute);
        // The password is not stored as given but as a value with the {CRYPT} prefix.
        assertTrue(found.pw.startsWith("{CRYPT}"));
        assertFails(api, "new@org.example", "wrong");
    }

    @Test
    public void updatesAttributesAndPasswords() throws Exception {
        api.save(user("upd@org.example"), "pw-1");
        ArchiveUser user = api.get("upd@org.example");
        user.givenName = "Joan";
        user.mail = "joan@org.example";
        user.damlrPersonAffiliation = "staff";
        // The one-argument save changes attributes only. The authenticate below shows the old
        // password survived it.
        api.save(user);
        ArchiveUser found = api.get("upd@org.example");
        assertEquals("Joan", found.givenName);
        assertEquals("joan@org.example", found.mail);
        assertEquals("staff", found.damlrPersonAffiliation);
        api.authenticate("upd@org.example", "pw-1");

        api.save(found, "pw-2");
        assertFails(api, "upd@org.example", "pw-1");
        api.authenticate("upd@org.example", "pw-2");

        api.updatePassword("upd@org.example", "pw-3");
        api.authenticate("upd@org.example", "pw-3");
        // Passing null clears the password: pw reads back null and the former password is refused.
        api.updatePassword("upd@org.example", null);
        assertNull(api.get("upd@org.example").pw);
        assertFails(api, "upd@org.example", "pw-3");
    }

    @Test
    public void savedCryptValueAuthenticatesWithPlainPassword() throws Exception {
        ArchiveUser user = user("crypt@org.example");
        // A pre-hashed value with an explicit two-character salt. The test expects save to keep
        // it, so that crypt of the plain text matches at authentication.
        user.pw = "{CRYPT}" + UnixCrypt.crypt("ab", "plain");
        api.save(user);
        api.authenticate("crypt@org.example", "plain");
        // The one-argument crypt picks its own salt, so this checks a stored hash whose salt the
        // test never sees.
        user.pw = "{CRYPT}" + UnixCrypt.crypt("other");
        api.save(user);
        api.authenticate("crypt@org.example", "other");
    }

    @Test
    public void looksUpGetsAllAndDeletes() throws Exception {
        api.save(user("carol@find.example"), "pw");
        api.save(user("carl@find.example"), "pw");
        api.save(user("dave@find.example"), null);
        // "car" matches two of the three ids saved here, carol and carl.
        Set<ArchiveUser> found = api.lookup("userId", api.wildcard("car", null));
        assertEquals(2, found.size());
        // With "@find.example" and 0, all three saved ids match.
        assertEquals(3, api.lookup("userId", api.wildcard("@find.example", 0)).size());
        // getWildcard gives the bare wildcard string. Here it matches only dave, whose null
        // password does not keep him out of lookups.
        assertEquals(1, api.lookup("userId", "d" + api.getWildcard() + "@find.example").size());
        // At least 3, not exactly 3, because other tests' users share the same directory.
        assertTrue(api.getAll().size() >= 3);
        assertNull(api.get("nobody@find.example"));
        api.delete("carl@find.example");
        assertNull(api.get("carl@find.example"));
    }

    @Test
    public void fallsBackToKerberos() throws Exception {
        // Adds principal kerbie to the local KDC's database. Exit code 0 means kadmin.local
        // succeeded.
        Process kadmin = new ProcessBuilder("kadmin.local", "-q", "addprinc -pw krb-pw kerbie").inheritIO().start();
        assertEquals(0, kadmin.waitFor());
        // No LDAP entry exists for this id, so success here comes from the Kerberos fallback. It
        // is expected to work with and without a domain part.
        api.authenticate("kerbie@some.domain", "krb-pw");
        api.authenticate("kerbie", "krb-pw");
        assertFails(api, "kerbie", "wrong");
        // The right Kerberos password still fails for a principal that was never added.
        assertFails(api, "unknown@some.domain", "krb-pw");
    }

    @Test
    public void isConfiguredBySystemProperties() throws Exception {
        // Only the LDAP connection comes from properties here. The finally block clears them so
        // that later instances are not configured by leftovers.
        System.setProperty(ArchiveUserAuthImpl.LDAP_URL_KEY, URL);
        System.setProperty(ArchiveUserAuthImpl.LDAP_PRICIPAL_KEY, "cn=admin,dc=example");
        System.setProperty(ArchiveUserAuthImpl.LDAP_CREDENTIALS_KEY, "secret");
        try {
            ArchiveUserAuthImpl bySysProps = new ArchiveUserAuthImpl();
            bySysProps.save(user("sysprops@org.example"), "pw");
            // Reads back through a setter-configured client to show the property-configured one
            // wrote to the same directory.
            assertEquals("Jane", configured().get("sysprops@org.example").givenName);
        } finally {
            System.clearProperty(ArchiveUserAuthImpl.LDAP_URL_KEY);
            System.clearProperty(ArchiveUserAuthImpl.LDAP_PRICIPAL_KEY);
            System.clearProperty(ArchiveUserAuthImpl.LDAP_CREDENTIALS_KEY);
        }
    }

    /** Stands in for the servlet container's JNDI context. */
    public static class Jndi implements InitialContextFactory {
        /**
         * A static map shared by the test and every context the factory creates. Resources must be
         * put in before the client is constructed.
         */
        static final Map<String, Object> bound = new HashMap<String, Object>();

        public Context getInitialContext(Hashtable<?, ?> environment) {
            // lookup returns whatever is bound under the name given, and every other method
            // returns null. That is enough for code that only looks names up.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> method.getName().equals("lookup") ? bound.get(args[0]) : null);
        }
    }

    @Test
    public void isConfiguredByJndiAndEncryptsWithTheGivenService() throws Exception {
        LdapJndiResource ldap = new LdapJndiResource();
        ldap.setUrl(URL);
        ldap.setPrincipal("cn=admin,dc=example");
        ldap.setPassword("secret");
        ldap.setUserSuffix(",dc=example");
        KerberosJndiResource kerberos = new KerberosJndiResource();
        kerberos.setKdc("localhost");
        kerberos.setRealm("CORP.EXAMPLE");
        Jndi.bound.put("ldap/archive", ldap);
        Jndi.bound.put("kerberos/corp", kerberos);
        // Makes a new InitialContext use Jndi. It is cleared in finally so other tests get the
        // default context.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        try {
            ArchiveUserAuthImpl byJndi = new ArchiveUserAuthImpl();
            byJndi.setLdapJndiName("ldap/archive");
            byJndi.setKerberosJndiName("kerberos/corp");
            // The fixed salt xy makes the stored hash predictable, so the assertion below can
            // compute the expected value.
            byJndi.setEncryptionSrv(plain -> "{CRYPT}" + UnixCrypt.crypt("xy", plain));
            byJndi.save(user("jndi@org.example"), "pw-jndi");
            byJndi.authenticate("jndi@org.example", "pw-jndi");
            assertEquals("{CRYPT}" + UnixCrypt.crypt("xy", "pw-jndi"), byJndi.get("jndi@org.example").pw);
            // The KDC reported is the one from the JNDI resource, not the one set by a setter.
            assertEquals("localhost", byJndi.getKerberosKdc());
        } finally {
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }
}
