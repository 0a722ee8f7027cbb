/*
 * Sample MBean holding one string attribute. Each change made through setStringParameter sends an
 * AttributeChangeNotification carrying the old and new values. The object registers itself as a
 * listener, so it logs every notification it broadcasts, and getName supplies the ObjectName for
 * MBeanContainer.
 */
package org.calvetor.rmis.examples;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.calvetor.rmis.CalvetorMBeanI;

public class CalvetorService extends NotificationBroadcasterSupport
    implements CalvetorMBeanI, CalvetorServiceMBean, NotificationListener {

    public CalvetorService(){
        super();
        // With a null filter and handback, every notification this object sends is also delivered
        // to its own handleNotification.
        this.addNotificationListener(this,null,null);
    }// CalvetorService

    Log logger = LogFactory.getLog(CalvetorService.class);
    protected String str = null;
    private long sequenceNumber = 0;

    public String getName() {
        return NAME;
    }     

    public String getStringParameter() {
        return str;
    }

    /**
     * Synchronized so that the swap of str and sequenceNumber++ happen together; each notification
     * gets a distinct, increasing number starting at 0.
     */
    synchronized public void setStringParameter(String str) {
        String oldString=this.str;
        this.str = str;
	logger.debug("preparing notification");
        Notification n =
            new AttributeChangeNotification(this,
                                            sequenceNumber++,
                                            System.currentTimeMillis(),
                                            "StringParameter changed",
                                            "StringParameter", "String",
                                            oldString,this.str);
	logger.debug("sending notification");
        sendNotification(n);
    }

    public String printStringParameter() {
        return "printStringParameter: "+str;
    }

    /**
     * Not declared in CalvetorServiceMBean, so JMX clients cannot call it.
     */
    public void unpublished() {
    }

    public void handleNotification(Notification notification, Object handback) {
        logger.debug(notification);
    }

    /**
     * Tells JMX clients that this MBean emits only attribute-change notifications, of class
     * AttributeChangeNotification.
     */
    public MBeanNotificationInfo[] getNotificationInfo(){
        logger.debug("getNotificationInfo called");
        String[] types = new String[] {
            AttributeChangeNotification.ATTRIBUTE_CHANGE
        };
        String name = AttributeChangeNotification.class.getName();
        String description = "An attribute of this MBean has changed";
        MBeanNotificationInfo info =
            new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[] { info };
    }

}
