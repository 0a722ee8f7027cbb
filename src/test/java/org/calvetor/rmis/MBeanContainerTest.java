/*
 * Runs MBeanContainer in-process against a temporary XML configuration and checks it over a JMX
 * RMI connector. The configured example MBean must be registered with its configured attribute, be
 * readable, settable and invokable remotely, and send an attribute change notification when set.
 * startContainer creates the RMI registry, launches the container on a daemon thread and retries
 * connecting until it answers. Both tests share the static connection and object name. The first
 * test leaves StringParameter at "remote", which the second then reads as the old value.
 */
package org.calvetor.rmis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.calvetor.rmis.examples.CalvetorServiceMBean;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the first test reads the configured value, before the second one changes it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MBeanContainerTest {

    private static JMXConnector connector;
    private static MBeanServerConnection server;
    private static ObjectName name;

    @BeforeClass
    public static void startContainer() throws Exception {
        // The connector is looked up as MBeanContainer in this registry, so this port must agree
        // with the one in the service URL below.
        LocateRegistry.createRegistry(9999);
        File config = File.createTempFile("service", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), ("<server><mbean code=\"org.calvetor.rmis.examples.CalvetorService\">"
                + "<attribute name=\"StringParameter\">configured</attribute></mbean></server>").getBytes("UTF-8"));
        // A daemon thread, so a main that keeps serving does not stop the JVM from exiting after
        // the tests.
        Thread container = new Thread(() -> MBeanContainer.main(new String[] { "-config", config.getPath() }));
        container.setDaemon(true);
        container.start();
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9999/MBeanContainer");
        // Retries every 100 ms until the connector is reachable. The attempt with i == 100
        // rethrows, so startup gets 101 tries, about ten seconds, before the whole class fails.
        for (int i = 0; connector == null; i++) {
            try {
                connector = JMXConnectorFactory.connect(url);
            } catch (java.io.IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
        server = connector.getMBeanServerConnection();
        name = new ObjectName(CalvetorServiceMBean.NAME);
    }

    @AfterClass
    public static void close() throws Exception {
        connector.close();
    }

    @Test
    public void registersConfiguredMBeanAndManagesItRemotely() throws Exception {
        // Sorted by name, this test runs first and still sees the value from the XML file.
        assertEquals("configured", server.getAttribute(name, "StringParameter"));
        server.setAttribute(name, new Attribute("StringParameter", "remote"));
        assertEquals("remote", server.getAttribute(name, "StringParameter"));
        assertEquals("printStringParameter: remote", server.invoke(name, "printStringParameter", null, null));
    }

    @Test
    public void settingStringParameterNotifiesOldAndNewValue() throws Exception {
        BlockingQueue<Notification> received = new LinkedBlockingQueue<Notification>();
        // Registered before the set so the notification cannot be missed. The blocking queue hands
        // it over from whichever thread delivers it.
        server.addNotificationListener(name, (n, handback) -> received.add(n), null, null);
        String old = (String) server.getAttribute(name, "StringParameter");
        server.setAttribute(name, new Attribute("StringParameter", "notified"));
        // Waits up to ten seconds, since remote notifications arrive asynchronously. A null here
        // means none came, and assertNotNull then fails.
        AttributeChangeNotification change = (AttributeChangeNotification) received.poll(10, TimeUnit.SECONDS);
        assertNotNull(change);
        assertEquals("StringParameter", change.getAttributeName());
        assertEquals(old, change.getOldValue());
        assertEquals("notified", change.getNewValue());
    }
}
