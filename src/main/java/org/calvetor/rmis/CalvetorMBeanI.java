/*
 * Single-method type; MBeanContainer uses the getName text as the ObjectName.
 */
package org.calvetor.rmis;

public interface CalvetorMBeanI {
    public String getName();
}
