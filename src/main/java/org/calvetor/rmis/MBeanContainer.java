/*
 * Standalone JMX host. main picks a config file, builds MBean objects from its XML through a
 * shared static Digester, and registers each one with the platform MBean server under the
 * ObjectName its getName returns. It then opens an RMI connector and sleeps until interrupted. The
 * Digester rules are set up once in the static block, and AttributeRule pushes nested attribute
 * values into setters. A failure to register one MBean is logged and skipped, while a missing or
 * unparseable config ends the process.
 */
package org.calvetor.rmis;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The main MBeanContainer class. This class registers the 
 * MBeans that are provided as services, based on a specification
 * in the config file (by default <b>service.xml</b>, falling back to
 * <b>META-INF/service.xml</b> on the classpath).
 * Its also responsible for preparing the JMX Remote Connector Server.
 * Logging is performed with the aid of commons.logging.
 * <p>
 * Use
 * <div style="margin-left : 20pt;">
 *   <code>
 *     jconsole service:jmx:rmi:///jndi/rmi://localhost:9999/MBeanContainer
 *   </code>
 * </div>
 * for connecting to the MBeanContainer.
 */

public class MBeanContainer {
    protected static Log logger = LogFactory.getLog(MBeanContainer.class);

    /**
     * Shared with AttributeRule, which peeks at its object stack during a parse.
     */
    private static Digester digester = new Digester();

    private static final String defaultConfigFileName = "service.xml";
    private static final String resourceConfigFileName = 
	"META-INF/service.xml";

    static {
        // The root server element becomes a HashSet, and that set is what parse returns in main.
        digester.addObjectCreate("server", HashSet.class);
        // The class to instantiate comes from the mbean element's code attribute.
        digester.addObjectCreate("server/mbean", "code", CalvetorMBeanI.class);
        digester.addSetProperties("server/mbean");
        digester.addRule("server/mbean/attribute", new AttributeRule());
        // When an mbean element closes, its object is passed to the HashSet's add, so objects that
        // are equal by equals collapse into one.
        digester.addSetNext("server/mbean", "add");
    }

    /** 
     *  The main MBeanContainer routine. The <code>config</code> file name
     *  can be given on the command line with <code>-config</code> or via the
     *  <code>org.calvetor.rmis.config</code> system property.
     *  The MBeans created from the config are registered with the platform
     *  MBean server, then the remote connector server is started.
     *  @see CalvetorMBeanI
     */
    public static void main(String args[]) {

        logger.debug("Main is starting");
        
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        String configFileName = System.getProperty("org.calvetor.rmis.config");
        // Precedence is the command line (only with exactly two arguments, -config first), then
        // the system property, then service.xml in the working directory.
        if (args.length == 2 && args[0].equals("-config")) {
            configFileName = args[1];
        }
        if(configFileName == null) {
	    logger.debug("Config file not specified, using default.");
            configFileName = defaultConfigFileName;
        }

        InputStream in = null;
        // Only a FileNotFoundException leads to the classpath copy; if that resource is also
        // absent, the process exits.
        try {
            in = new FileInputStream(configFileName);
            logger.info("using configuration from: " + configFileName);
        } catch(FileNotFoundException e) {
            logger.info("Config file not found, using default configuration: "
                    + resourceConfigFileName);
            in = MBeanContainer.class.getClassLoader().getResourceAsStream(
                resourceConfigFileName);
            if(in == null) {
                logger.fatal("Default config could not be read from jar");
                System.exit(-1);
            }
        }
        Set set = null;
        try {
            // On IOException or SAXException, set stays null and the check below ends the process.
            set = (Set) digester.parse(in);
        } catch (IOException e) {
            logger.fatal("Got IOException.", e);
        } catch (SAXException e) {
            logger.fatal("Got SAXException.", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.warn("Config could not be closed.", e);
            }
        }
        if(set == null) {
            logger.fatal("Could not find any MBean");
            System.exit(-1);
        }


        // Each object is registered on its own; an exception from one is logged and the rest still
        // register.
        for(Iterator it = set.iterator(); it != null && it.hasNext(); ) {
            try {
                registerMBean(mbs, it.next());
            } catch(Exception e) {
                logger.error("MBean could not be started!", e);
            }
        }

	JMXServiceURL url;
	JMXConnectorServer cs=null;
	logger.info("Registring the MBeanContainer...");
	try {
            // Binds the connector under the name MBeanContainer in an RMI registry on localhost
            // port 9999; if this fails, the MBeans stay registered locally and only remote access
            // is lost.
            url = new JMXServiceURL("service:jmx:rmi:///jndi/"
                        + "rmi://localhost:9999/MBeanContainer");
            cs = JMXConnectorServerFactory.newJMXConnectorServer(
                                                   url, null, mbs);
            cs.start();
	}
	catch (Exception e){
	    logger.warn("Failed to register with the rmiregistry. Remote management not possible");
	}

        logger.info("Service started...");
        try {
            // Keeps the main thread, and so the JVM, alive; only an interrupt reaches the shutdown
            // path that stops the connector.
            Thread.sleep(Long.MAX_VALUE);
        } catch(InterruptedException e) {
            logger.info("Interrupted, stopping server.");
	    if (cs != null) {
		try {
		    cs.stop();
		}
		catch (IOException ee){
		    logger.warn("Failed to un-register from the rmiregistry.");
		}

	    }

        }
    }

    /**
     * Looks up getName reflectively, so any object with a public no-argument getName that returns
     * a valid ObjectName string can be registered; a bad name or a non-compliant object throws,
     * and main logs it.
     */
    static protected void registerMBean(MBeanServer mbs, Object obj) 
        throws Exception {
        Method method = obj.getClass().getMethod("getName", 
            (Class[]) null);
        String name = (String) method.invoke(obj, (Object[]) null);
        ObjectName oName = new ObjectName(name);
        logger.debug("Registering MBean: "+name);
        mbs.registerMBean(obj,oName);
    }

    /**
     *  implements <code>Rule</code> for the mbeans specified
     *  in the digester's configuration file.
     */
    public static class AttributeRule extends Rule {
        /**
         * Setter name for the current attribute element, set in begin and read in body; one
         * instance serves every attribute element.
         */
        private String name;

        public void begin(String namespace, String elementName,
            Attributes attributes) throws Exception {
            // Hyphens before a word character are dropped without changing case, so
            // name="max-size" gives "maxsize" and the setter name "setmaxsize", which matches
            // setMaxSize because body compares names ignoring case.
            String workingName = attributes.getValue("", "name").
                replaceAll("-(\\w)", "$1");
            name = "set" + workingName;
            super.begin(namespace, elementName, attributes);
        }

        public void body(String namespace, String elementName, String text)
            throws Exception {

            // The top of the stack is the object made for the enclosing mbean element.
            Object obj = digester.peek();
            Method[] methods = obj.getClass().getMethods();
            for(int i=0; i<methods.length; i++) {
                String mName =methods[i].getName();
                if(mName.compareToIgnoreCase(name) != 0)
                    continue;
                // Only String, int and long first parameters are converted; any other type leaves
                // the value unset.
                Class parameter = methods[i].getParameterTypes()[0];
                if(parameter.equals(String.class)) {
                    Object[] params = { text };
                    methods[i].invoke(obj, params);
                } else if(parameter.equals(int.class)) {
                    // Non-numeric text throws NumberFormatException out of body, which aborts the
                    // whole parse.
                    Integer value = new Integer(text);
                    Object[] params = { value };
                    methods[i].invoke(obj, params);
                } else if(parameter.equals(long.class)) {
                    Long value = new Long(text);
                    Object[] params = { value };
                    methods[i].invoke(obj, params);
                }
                // Stops at the first method whose name matches, whether or not its parameter type
                // was handled.
                break;
            }
            super.body(namespace, elementName, text);
        }
    }
}
