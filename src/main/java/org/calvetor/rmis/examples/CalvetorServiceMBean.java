/*
 * Management interface for CalvetorService; NAME is the ObjectName string that its getName
 * returns.
 */
package org.calvetor.rmis.examples;

public interface CalvetorServiceMBean {
    public final static String NAME = "org.calvetor.rmis.examples:type=TestService";
    public void setStringParameter(String str);
    public String getStringParameter();
    public String printStringParameter();
}
