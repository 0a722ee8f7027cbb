/*
 * Servlet-container hook that constructs an LdapCopyService when the web application starts. The
 * JMX registration exceptions that constructor declares are logged rather than rethrown. Shutdown
 * does nothing.
 */
package org.lorsavo.ldap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the LDAPCopy Service defined as a JMX mbean in LdapCopyService.java
 * The servlet container runs this class.
 *
 */
public class ContextListener implements ServletContextListener {

    private static Log logger = LogFactory.getLog(ContextListener.class);

    public ContextListener() {
        super();
    }

    public void contextDestroyed(ServletContextEvent arg0) {
        // Nothing to do...
    }

    public void contextInitialized(ServletContextEvent arg0) {
	try {
	    logger.debug("before calling LdapCopyService constructor");
	    // The new instance is not stored anywhere, and contextDestroyed does no cleanup for it.
	    new LdapCopyService();
	} catch (InstanceAlreadyExistsException e) {
	    // Logged at warn level; neither this case nor the other two stops the application from
	    // starting.
	    logger.warn("The MBean already exists!", e);
	} catch (MBeanRegistrationException e) {
	    logger.error("Could not instantiate mbean due to registration problem with the server.", e);
	} catch (NotCompliantMBeanException e) {
	    logger.error("Could not instantiate mbean due the following problem:", e);
	}
    }
}
