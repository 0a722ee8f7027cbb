package org.lorsavo.ldap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConversion {
	
    public static Date getDatefromLong(String filetimeval) {
    	
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	
    	long pwdLastSet=Long.parseLong(filetimeval);
    	long javaTime=pwdLastSet-116444736000000000L;
    	javaTime/=10000;
    	Date lastSet=new Date(javaTime);
    	return lastSet;
    	}

    public static String getLongfromDate(Date date){
    	
    	long nowLong=date.getTime();

    	nowLong=nowLong*10000+116444736000000000L;

    	String filetimeval=String.valueOf(nowLong);

    	System.out.println("Value is " + filetimeval);

    	return filetimeval;
    	}
}
