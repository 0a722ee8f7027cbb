/*
 * Static copy of DamlrPerson's conversion pair between a decimal 100-nanosecond count and a Date,
 * without the zero-to-null case: "0" gives -11644473600000 ms, before the Java epoch.
 */
package org.lorsavo.ldap;

import java.util.Date;

public class DateConversion {
	
    public static Date getDatefromLong(String filetimeval) {
    	
    	long pwdLastSet=Long.parseLong(filetimeval);
    	long javaTime=pwdLastSet-116444736000000000L;
    	javaTime/=10000;
    	return new Date(javaTime);
    	}

    public static String getLongfromDate(Date date){
    	
    	long nowLong=date.getTime();

    	nowLong=nowLong*10000+116444736000000000L;

    	String filetimeval=String.valueOf(nowLong);

    	System.out.println("Value is " + filetimeval);

    	return filetimeval;
    	}
}
