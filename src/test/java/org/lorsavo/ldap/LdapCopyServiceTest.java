/*
 * Exercises LdapCopyService end to end. start fills a source directory under
 * DC=institute,DC=example with people of different kinds, plus one entry that already exists in
 * the target. It then writes a properties configuration with a one-second timer and starts the
 * service through ContextListener, which puts its MBean on the platform server. The tests check
 * which people are copied and how, that a failed password lookup leaves an existing entry
 * untouched, that JMX attribute changes, notifications and reReadConfiguration take effect, and
 * that file-time conversion round-trips. All tests share the static contexts and MBean name, and
 * stop unregisters the MBean.
 */
package org.lorsavo.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against the servers of stubs/servers.sh. */
public class LdapCopyServiceTest {

    /**
     * timerInterval is left open so writeConfig can append a value in milliseconds. For example,
     * 2000 is later read back over JMX as 2.
     */
    private static final String CONFIG = "adcUrl=ldap://127.0.0.1:3389/DC=institute,DC=example\n"
            + "adcPrincipal=cn=admin,DC=institute,DC=example\nadcCredentials=adsecret\n"
            + "ldapUrl=ldap://127.0.0.1:3389/dc=example\nldapPrincipal=cn=admin,dc=example\n"
            + "ldapCredentials=secret\ntakingOverPwd=takeover\ntimerInterval=";

    private static File config;
    private static DirContext ad;
    private static DirContext ldap;
    private static MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private static ObjectName name;

    private static DirContext connect(String url, String principal, String credentials) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // The JDK's LDAP provider. The test uses it to set up and inspect both directories
        // directly, without going through the service.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, credentials);
        return new InitialDirContext(env);
    }

    /**
     * Each person is both inetOrgPerson and user with a fixed sn. Null optional values are left
     * out, which is how the cases for missing given name, missing mail, expiry and group
     * membership are built.
     */
    private static void person(String cn, String givenName, String mail, String expires, String memberOf)
            throws NamingException {
        Attributes attrs = new BasicAttributes(true);
        BasicAttribute objectClass = new BasicAttribute("objectClass", "inetOrgPerson");
        objectClass.add("user");
        attrs.put(objectClass);
        attrs.put("sn", "Surname");
        String[][] optional = { { "givenName", givenName }, { "mail", mail }, { "accountExpires", expires },
                { "memberOf", memberOf } };
        for (String[] attr : optional)
            if (attr[1] != null)
                attrs.put(attr[0], attr[1]);
        // The entry is placed under CN=Users of the source base, with the cn as its RDN.
        ad.createSubcontext("CN=" + cn + ",CN=Users", attrs);
    }

    /**
     * Looks in the target by userID. A null result means the person has not been copied, or not
     * yet.
     */
    private static Attributes copied(String uid) throws NamingException {
        try {
            return ldap.getAttributes("userID=" + uid);
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    private static void writeConfig(long timerInterval) throws Exception {
        // Rewrites the whole file each time, with the other keys unchanged. It uses ISO-8859-1,
        // the encoding Properties.load(InputStream) reads.
        Files.write(config.toPath(), (CONFIG + timerInterval).getBytes("ISO-8859-1"));
    }

    @BeforeClass
    public static void start() throws Exception {
        ad = connect("ldap://127.0.0.1:3389/DC=institute,DC=example", "cn=admin,DC=institute,DC=example", "adsecret");
        ldap = connect("ldap://127.0.0.1:3389/dc=example", "cn=admin,dc=example", "secret");
        person("Ann Smith", "Ann", null, null, null);
        // The next four people each test one rule: no given name, a mail value that is not an
        // address, membership of the Administrators group, and an expired account.
        person("No Given", null, "no.given@institute.example", null, null);
        person("Bad Mail", "Bad", "not an address", null, null);
        person("Bob Admin", "Bob", null, null, "CN=Administrators,CN=Builtin,DC=institute,DC=example");
        person("Old Hand", "Old", null, "125911584000000000", null);
        // The expiry here is one too large for a file time.
        person("Far Future", "Far", null, "99999999999999999999", null);
        // Kept already exists in the target, with its own sn and password, before the service
        // runs.
        person("Kept", "Kept", null, null, null);
        Attributes kept = new BasicAttributes(true);
        kept.put("objectClass", "damlrPerson");
        kept.put("sn", "Own");
        kept.put("userPassword", "own");
        ldap.createSubcontext("userID=Kept@institute.example", kept);

        config = File.createTempFile("ldapcopyservice", ".properties");
        config.deleteOnExit();
        writeConfig(1000);
        // The service finds its configuration through this property, so it must be set before
        // contextInitialized starts the service.
        System.setProperty(LdapCopyService.CONFIGURATION_PROPERTY_NAME, config.getPath());
        new ContextListener().contextInitialized(null);
        name = new ObjectName(LdapCopyService.MBEAN_NAME);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.unregisterMBean(name);
        System.clearProperty(LdapCopyService.CONFIGURATION_PROPERTY_NAME);
    }

    @Test
    public void copiesPeopleFromActiveDirectory() throws Exception {
        Attributes ann = copied("Ann_Smith@institute.example");
        assertEquals("Ann_Smith@institute.example", ann.get("mail").get());
        assertEquals("Ann", ann.get("givenName").get());
        assertEquals("Surname", ann.get("sn").get());
        // Organization, hosting institute and affiliation are not in the source entry. They are
        // fixed values the copy adds.
        assertEquals("Example Language Institute", ann.get("o").get());
        assertEquals("EXLI", ann.get("damlrPersonHostingInstitute").get());
        assertEquals("unspecified", ann.get("damlrPersonAffiliation").get());
        // A fresh, unexpired account gets no password.
        assertNull(ann.get("userPassword"));
        assertNull(copied("No_Given@institute.example"));
        assertNull(copied("Bad_Mail@institute.example"));
        assertNull(copied("Bob_Admin@institute.example"));
        // an expiry too large for a file time is left out, and the person is copied all the same
        assertNotNull(copied("Far_Future@institute.example"));

        // the expired account is created by one run and gets the password by the next
        Attributes oldHand = copied("Old_Hand@institute.example");
        // Polls for up to ten seconds, about ten runs of the one-second timer, for the password a
        // later run adds.
        for (int i = 0; i < 100 && oldHand.get("userPassword") == null; i++) {
            Thread.sleep(100);
            oldHand = copied("Old_Hand@institute.example");
        }
        // The password comes back as bytes and must equal the configured takingOverPwd.
        assertArrayEquals("takeover".getBytes(), (byte[]) oldHand.get("userPassword").get());
        Attributes kept = copied("Kept@institute.example");
        assertEquals("Own", kept.get("sn").get());
        // Kept has no givenName even though the source entry has one, so the existing target entry
        // was not overwritten.
        assertNull(kept.get("givenName"));
    }

    /** A password that cannot be looked up is not wiped by replacing the entry. */
    @Test
    public void leavesUserAloneWhosePasswordCannotBeLookedUp() throws Exception {
        // Takes down the shared service so the subclass below can take its name. The finally block
        // unregisters whatever then holds the name and starts a normal service again.
        server.unregisterMBean(name);
        try {
            new LdapCopyService() {
                @Override
                protected DirContext connectToLdap(String url, String principal, String credentials)
                        throws NamingException {
                    DirContext context = super.connectToLdap(url, principal, credentials);
                    return (DirContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] { DirContext.class }, (proxy, method, args) -> {
                                // Fails any call of two or more arguments whose second argument is
                                // the filter "uid={0}", the one the password lookup is expected to
                                // use. All other calls reach the real context.
                                if (args != null && args.length > 1 && "uid={0}".equals(args[1]))
                                    throw new CommunicationException("connection lost");
                                try {
                                    return method.invoke(context, args);
                                } catch (InvocationTargetException e) {
                                    // Unwraps reflection's wrapper so the service sees the real
                                    // NamingException, as it would with an unproxied context.
                                    throw e.getCause();
                                }
                            });
                }
            };
            // Checked right after construction with no wait, so the expected behavior must already
            // hold by then.
            Attributes kept = copied("Kept@institute.example");
            assertEquals("Own", kept.get("sn").get());
            assertNotNull(kept.get("userPassword"));
        } finally {
            server.unregisterMBean(name);
            new ContextListener().contextInitialized(null);
        }
    }

    @Test
    public void isManagedOverJmx() throws Exception {
        // A CopyOnWriteArrayList, because notifications may be added from another thread while the
        // test reads the list.
        List<AttributeChangeNotification> changes = new CopyOnWriteArrayList<AttributeChangeNotification>();
        server.addNotificationListener(name, (n, handback) -> changes.add((AttributeChangeNotification) n), null, null);
        server.setAttribute(name, new Attribute("AdcCredentials", "adsecret"));
        // The notification uses the lower-case attribute name and shows both credential values as
        // eight asterisks, so neither value reaches the listener.
        assertEquals("adcCredentials", changes.get(0).getAttributeName());
        assertEquals("********", changes.get(0).getOldValue());
        assertEquals("********", changes.get(0).getNewValue());

        // an hour instead of a second: a person added now is not copied by the timer
        server.setAttribute(name, new Attribute("TimerInterval", 3600000L));
        // Set in milliseconds, read back in seconds: 3600000 becomes 3600.
        assertEquals(3600L, server.getAttribute(name, "TimerInterval"));
        person("Late Comer", "Late", null, null, null);
        // Three seconds would cover three runs at the old one-second interval, so a missing copy
        // shows the new interval took effect.
        Thread.sleep(3000);
        assertNull(copied("Late_Comer@institute.example"));

        writeConfig(2000);
        // Rereads the file. The 2000 ms interval reads back as 2, and Late Comer is copied by the
        // time invoke returns.
        server.invoke(name, "reReadConfiguration", null, null);
        assertEquals(2L, server.getAttribute(name, "TimerInterval"));
        assertNotNull(copied("Late_Comer@institute.example"));
    }

    @Test
    public void convertsFileTimes() {
        // 116444736000000000 is the file time of the Unix epoch, so it maps to 0 ms and back
        // again.
        assertEquals(0L, DateConversion.getDatefromLong("116444736000000000").getTime());
        assertEquals("116444736000000000", DateConversion.getLongfromDate(new Date(0L)));
        Date date = new Date(1234567890123L);
        // A round trip with a millisecond value checks that no millisecond precision is lost.
        assertEquals(date, DateConversion.getDatefromLong(DateConversion.getLongfromDate(date)));
    }
}
