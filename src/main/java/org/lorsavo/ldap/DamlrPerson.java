/*
 * LDAP entry model for a damlrPerson. Each setter stores a value both in a Java field and as the
 * first value of the matching attribute in the inherited attributes set, so the fields and the
 * LDAP attributes stay in step. putAttribute maps an incoming LDAP attribute to a setter through
 * the static methodHash, keyed by lower-cased attribute id with aliases, so a search result can be
 * copied in one attribute at a time. accountExpires is read as a 100-nanosecond count and turned
 * into a Date, and toString gives a multi-line summary for logs.
 */
package org.lorsavo.ldap;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An object representing a user persistently stored in LDAP,
 * with the <code>damlrPerson</code> object class.
 * <p>
 * The <code>person</code> object (rfc2256) has two required attributes which are
 * <ul><em>
 * <li> <code>sn (surname)</code>
 * <li> <code>cn (common name)</code>
 * </em></ul>
 *
 */
public class DamlrPerson extends BasicObject {

    static Log logger = LogFactory.getLog(DamlrPerson.class);

    // attributes stored in the object

    /**
     * sn
     */
    private String surName;
    /**
     * givenName
     */
    private String givenName;
    /**
     * displayName
     */
    private String displayName;
    /**
     * organizationName
     */
    private String organizationName;
    /**
     * damlrPersonHostingInstitute
     */
    private String damlrPersonHostingInstitute;
    /**
     * mail
     */
    private String mail;
    /**
     * eduPersonAffiliation
     */
    private String eduPersonAffiliation;
    /**
     * damlrPersonAffiliation
     */
    private String damlrPersonAffiliation;
    /**
     * userID
     */
    private String userID;
     /**
     * password
     */
    private byte[] password;
    /**
     * AccountExpires
     */
    private Date accountExpires;

    /**
     * Filled once during class initialization and only read afterwards; keys must be lower case
     * because putAttribute lower-cases ids before the lookup.
     */
    private static Hashtable<String, Method> methodHash;

    static {
	methodHash = new Hashtable<String, Method>();
        // definition of valid attributes (and their equivalent names),
        // keyed by the lower-cased attribute name
        Class[] stringCls = { String.class };
	try {
	    // Several ids share one setter: sn and surname both go to setSurname, and userid, uid and
	    // cn all go to setUserID.
	    methodHash.put("surname", 
                DamlrPerson.class.
		getMethod("setSurname", stringCls));
	    methodHash.put("sn", 
                DamlrPerson.class.
		getMethod("setSurname", stringCls));
	    methodHash.put("givenname", 
                DamlrPerson.class.
		getMethod("setGivenName", stringCls));
	    methodHash.put("mail", 
                DamlrPerson.class.
		getMethod("setMail", stringCls));
	    methodHash.put("displayname", 
                DamlrPerson.class.
		getMethod("setDisplayName", stringCls));
	    methodHash.put("userid", 
                DamlrPerson.class.getMethod("setUserID", stringCls));
	    methodHash.put("uid", 
                DamlrPerson.class.getMethod("setUserID", stringCls));
	    methodHash.put("cn", 
                DamlrPerson.class.getMethod("setUserID", stringCls));
	    methodHash.put("organizationname", 
                DamlrPerson.class.getMethod("setOrganizationName", stringCls));
	    methodHash.put("damlrpersonhostinginstitute", 
                DamlrPerson.class.getMethod("setDamlrPersonHostingInstitute", 
		stringCls));
	    // Every setter takes a String, since putAttribute passes the first value as text;
	    // setAccountExpires parses that text as a number.
	    methodHash.put("accountexpires", 
            DamlrPerson.class.getMethod("setAccountExpires", stringCls));
	    methodHash.put("edupersonaffiliation", 
                DamlrPerson.class.
		getMethod("setEduPersonAffiliation", stringCls));
		methodHash.put("damlrpersonaffiliation", 
                DamlrPerson.class.
		getMethod("setDamlrPersonAffiliation", stringCls));
	} catch (NoSuchMethodException ex) {
	    // A missing setter makes class initialization fail, so DamlrPerson cannot be loaded at
	    // all.
	    logger.fatal("static initialization failed.", ex);
	    System.err.println(ex);
	    throw new InternalError("Internal error, see log messages.");
	}
    }

    /**
     * constructor
     */
    public DamlrPerson() {
        // A new entry starts with only objectclass, holding the values damlrPerson and top; the
        // other attributes appear as setters are called.
        Attribute oc = new BasicAttribute("objectclass");
        oc.add("damlrPerson");
	oc.add("top");
        Attributes newAttrs = new BasicAttributes();
	newAttrs.put(oc);
        this.attributes = newAttrs;
    }


    // Note, a BasicObject stores attributes as a BasicAttributes;
    // the set methods keep those attributes and our local vars in sync.
    public String getOrganizationName() {
        return organizationName;
    }
    /**
     * Same pattern as the other single-valued setters: value 0 is overwritten if the attribute has
     * one, otherwise the value is added, so a later call replaces rather than appends.
     */
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
        Attribute attr = getAttribute("organizationName");
	if (attr.size() >0){
	    attr.set(0,organizationName);
	}
	else {
	    attr.add(organizationName);
	}
    }

    public String getMail() {
        return this.mail;
    }
    public void setMail(String mail) {
        this.mail = mail;
        Attribute attr = getAttribute("mail");
	if (attr.size() >0){
	    attr.set(0,mail);
	}
	else {
	    attr.add(mail);
	}
    }

    public String getGivenName() {
        return this.givenName;
    }
    public void setGivenName(String givenName) {
        this.givenName = givenName;
        Attribute attr = getAttribute("givenName");
	if (attr.size() >0){
	    attr.set(0,givenName);
	}
	else {
	    attr.add(givenName);
	}
    }

    public String getDisplayName() {
        return this.displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        Attribute attr = getAttribute("displayName");
	if (attr.size() >0){
	    attr.set(0,displayName);
	}
	else {
	    attr.add(displayName);
	}
    }

    public String getDamlrPersonHostingInstitute() {
        return this.damlrPersonHostingInstitute;
    }
    public void setDamlrPersonHostingInstitute(String damlrPersonHostingInstitute) {
        this.damlrPersonHostingInstitute = damlrPersonHostingInstitute;
        Attribute attr = getAttribute("damlrPersonHostingInstitute");
	if (attr.size() >0){
	    attr.set(0,damlrPersonHostingInstitute);
	}
	else {
	    attr.add(damlrPersonHostingInstitute);
	}
    }

    public String getEduPersonAffiliation() {
        return this.eduPersonAffiliation;
    }
    public void setEduPersonAffiliation(String eduPersonAffiliation) {
        this.eduPersonAffiliation = eduPersonAffiliation;
        Attribute attr = getAttribute("eduPersonAffiliation");
	if (attr.size() >0){
	    attr.set(0,eduPersonAffiliation);
	}
	else {
	    attr.add(eduPersonAffiliation);
	}
    }

    public String getDamlrPersonAffiliation() {
        return this.damlrPersonAffiliation;
    }
    public void setDamlrPersonAffiliation(String damlrPersonAffiliation) {
        this.damlrPersonAffiliation = damlrPersonAffiliation;
       Attribute attr = getAttribute("damlrPersonAffiliation");
	if (attr.size() >0){
	    attr.set(0,damlrPersonAffiliation);
	}
	else {
	    attr.add(damlrPersonAffiliation);
	}
    }

    // mandatory
    public String getSurname() {
        return this.surName;
    }
    public void setSurname(String surName) {
        this.surName = surName;
        Attribute attr = getAttribute("surName");
	// Unlike the other setters, value 0 is overwritten only when exactly one value is present;
	// with none, or with two or more, the new value is appended.
	if (attr.size() == 1){ // surName is a required attribute
	    attr.set(0, surName);
	}
	else {
	    attr.add(surName);
	}
    }

    public String getUserID() {
        return this.userID;
    }
    public void setUserID(String userID) {
        this.userID = userID;
        Attribute attr = getAttribute("userID");
	if (attr.size() >0){
	    attr.set(0,userID);
	}
	else {
	    attr.add(userID);
	}
    }

    public byte[] getPassword() {
        return this.password;
    }
    /**
     * Stored under the LDAP id userPassword; the caller's array is kept by reference in both the
     * field and the attribute.
     */
    public void setPassword(byte[] password) {
        this.password = password;
        Attribute attr = getAttribute("userPassword");
	if (attr.size() >0){
	    attr.set(0,password);
	}
	else {
	    attr.add(password);
	}
    }

    /**
     * Only attributes with at least one value are handled. The id is trimmed and lower-cased, so "
     * SN" with the value "alpha" becomes sn and calls setSurname("alpha"). Only the first value is
     * used, and unknown ids are logged and ignored.
     */
    public void putAttribute(Attribute attr) throws Exception {
        String name;
        Method meth;
        Object[] objs;

	if (attr.size()> 0){
	    name = attr.getID().trim().toLowerCase();
	    if ( methodHash.containsKey(name) ) {
		meth = methodHash.get(name);
		String value = attr.get(0).toString();
		if (value != null) { // shouldnt happen, check anyway
		    objs = new Object[1];
		    objs[0] = value;
		    // Exceptions from the setter, such as a NumberFormatException from setAccountExpires,
		    // come out wrapped in InvocationTargetException.
		    meth.invoke(this, objs);
		}
	    }
	    else {
		logger.warn("putAttribute: no method for attribute: "+name);
	    }
	}
    }// putAttribute

    /**
     * Human readable string rep of the <code>LDAPObject</code>
     */
    public String toString() {
        // The password and accountExpires are not printed; null fields show as null.
        StringBuilder strBld = new StringBuilder();
        strBld.append("{\n\t").append(this.userID);
        strBld.append("\n\t").append(this.surName).append(", ").append(this.givenName).append(", ").append(this.displayName);
        strBld.append("\n\t").append(this.mail);
        strBld.append("\n\t").append(this.eduPersonAffiliation);
        strBld.append("\n\t").append(this.damlrPersonAffiliation);
        strBld.append("\n\t").append(this.organizationName).append(", ").append(this.damlrPersonHostingInstitute);
        strBld.append("\n\t").append("}");
        return strBld.toString();
    }	

    // get the attribute with the given name; if not found,
    // create it
    protected Attribute getAttribute (String name) {
        // The name is lower-cased for the lookup, but a newly created attribute keeps the given
        // case. With the case-sensitive BasicAttributes built by the constructor, only an
        // all-lower-case id such as objectclass is found again. A miss puts a fresh empty
        // attribute, which replaces any stored one with the same id.
        Attribute attr = this.attributes.get (name.toLowerCase());
        if (attr == null) {
            attr = new BasicAttribute (name);
            this.attributes.put (attr);
        }
        return attr;
    }

    
    /**
     * The text must be a decimal long; anything else throws NumberFormatException.
     */
    public void setAccountExpires(String accountExpires){
    	this.accountExpires=getDateFromLong(accountExpires); // convert the long returned from the LDAP server into a Java Date
    }
    
    public Date getAccountExpires(){
    	return this.accountExpires;
    }
    private Date getDateFromLong(String filetimeval) {
    	
    	long pwdLastSet=Long.parseLong(filetimeval); //convert the string to a long
    	
    	// Zero yields null instead of a Date.
    	if(pwdLastSet==0){
    		return null;
    	}

    	// Worked example: 116444736010000000 minus the offset is 10000000 hundred-nanosecond
    	// units, and dividing by 10000 gives 1000 ms, one second after the Java epoch. The
    	// division truncates, so remainders under 10000 are lost.
    	long javaTime=pwdLastSet-116444736000000000L; //difference from the Java epoch in 100-nanosecond units
    	javaTime/=10000; //convert the difference to milliseconds

    	return new Date(javaTime); // create a new java date using the value
    }

    /**
     * Inverse of getDateFromLong, without the zero case; multiplying by 10000 overflows a long
     * once getTime() exceeds 910692830085477 ms.
     */
    private String getLongFromDate(Date date){
    	
    	long nowLong=date.getTime();

    	nowLong=nowLong*10000+116444736000000000L;

    	String filetimeval=String.valueOf(nowLong); //convert the long to a string and store

    	System.out.println("Value is " + filetimeval);

    	return filetimeval;
    	}
}
