/*
 * Reads directory entries over JNDI from two LDAP servers and drives the copy service between
 * them. _testAccessADC binds to an Active Directory host with DIGEST-MD5, searches the whole
 * subtree for entries having a cn, and writes each entry's account expiry and name into a local
 * text file. _testAccessLdap binds to the target directory and prints every attribute of each
 * entry holding a uid. Only testLdapCopyService carries @Test, so JUnit runs it alone; it sets
 * source and target endpoints on LdapCopyService and then calls postRegister and rebindObjects.
 */
package org.lorsavo.ldap;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.Test;

public class TestCopy {
	
	public void _testAccessADC() throws Exception{
		Hashtable<String, String> props = new Hashtable<String, String>();
        props.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.ldap.LdapCtxFactory");
        props.put(Context.PROVIDER_URL,
        "ldap://ad.example/CN=Users,DC=example"); 
        // DIGEST-MD5 sends no cleartext password and takes the account name, not the DN
        props.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
        props.put(Context.SECURITY_PRINCIPAL,
        "Administrator");
        props.put(Context.SECURITY_CREDENTIALS, "<ldap-password>");
        //properties para el uso del sasl
        props.put("javax.security.sasl.qop","auth-conf");
        props.put("javax.security.sasl.strength", "medium");
        
        InitialDirContext ctx = null;
        NamingEnumeration enumSearchResult=null;
        FileWriter fw = null;
        
        // A failed bind is printed and rethrown, so the second try block, and its finally that
        // calls ctx.close(), is only reached with a non-null context.
        try {
        	ctx = new InitialDirContext(props);        
        } catch (Exception e) {        
        	System.err.println("Naming Exception while creating context");
        	System.err.println(e.getMessage());
        	throw e;
        }
        try {
            // Search for objects using the filter
        	SearchControls ctls = new SearchControls();
        	// Select if all attributes, one of them, two, ....
        	String[] attrIDs = {"accountexpires", "cn"};
        	ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        	ctls.setReturningObjFlag(true);
        	ctls.setReturningAttributes(attrIDs);
        	enumSearchResult = ctx.search("", "(CN=*)",
        	ctls);
        	// An empty result only prints a message; the while loop below then runs zero times and
        	// the output file is still created empty.
        	if (!enumSearchResult.hasMore())
        	{
        		System.err.println("Search failed");
        	}
        	
    		SearchResult result = null;

                //Process the results see code below.
	                File file = new File("/tmp/adUsersAndExpireDate"); 
	                if(file.exists()){
	                	file.delete();
	                }
	                file.createNewFile();
	                fw = new FileWriter(file);
                while(enumSearchResult.hasMore())
                {
                    result =  (SearchResult) enumSearchResult.next();
                    Attributes attrs= result.getAttributes();
                    NamingEnumeration enum2 = attrs.getAll();
                    
                    /**damlr: Just testing-dummy-instance...*/
        			DamlrPerson damlr = new DamlrPerson ();        			
        			damlr.setOrganizationName("ORG.EXAMPLE");
        			damlr.setDamlrPersonHostingInstitute("EXAMPLEINST");
           
                    while(enum2.hasMore())
                    {
                        Attribute attr=(Attribute)enum2.next();
                        
                        // compareTo(...) == 0 is an exact, case-sensitive match on the attribute
                        // id as returned by the server.
                        if (attr.getID().compareTo("accountExpires") ==0){
                        	// A raw value of "0" is written as the "not set" placeholder; any
                        	// other value is handed to DateConversion.getDatefromLong.
                        	if ( ((String)attr.get()).compareTo("0") !=0) {
                        		String dateStr = (String)attr.get();
                        		try {
                        			Date d = DateConversion.getDatefromLong(dateStr);
                        			String dateToString = d.toLocaleString();
                        			// A 22-character locale date gets one leading space so every
                        			// date column is 23 characters wide; any other length, or any
                        			// Throwable from the conversion, writes the dash placeholder
                        			// instead.
                        			if ( dateToString.length() == 22)
                        				dateToString = " "+dateToString;
                        			if ( dateToString.length() == 23)
										fw.append(dateToString + "\t");
                        			else
                        				fw.append("-----------------------" + "\t");
                        		} catch (Throwable t) {
                        			System.err.println(t);
                        			fw.append("-----------------------" + "\t");
                        		}
                        		
                        	} else {
                        		fw.append("        not set         ");
                        	}
                        } else {
                        	// Every other attribute, such as cn, is written followed by a newline
                        	// unless its value is exactly "0", so the newline ends the row begun
                        	// by the expiry text.
                        	if ( ((String)attr.get()).compareTo("0") !=0) {
                        		fw.append((String)attr.get()+"\n");
                        	}
                        }
                    }
                    // Flushing after each entry keeps rows already written on disk if a later
                    // entry throws.
                    fw.flush();
                }
            } catch (Exception e) {
            	System.err.println("Naming Exception while creating context2");
            	System.err.println(e.getMessage());
            	throw e;
            } finally {
            	// Runs on success and failure alike, closing the writer, then the enumeration,
            	// then the context.
            	if (fw != null) fw.close();
            	if (enumSearchResult != null) enumSearchResult.close();
            	ctx.close();
            }
	}
	
	public void _testAccessLdap() throws Exception{
		
		Hashtable<String, String> props = new Hashtable<String, String>();
        props.put(Context.INITIAL_CONTEXT_FACTORY,
        "com.sun.jndi.ldap.LdapCtxFactory");
        props.put(Context.PROVIDER_URL,
        "ldap://ldap.example:389/dc=example"); 
        
        props.put(Context.SECURITY_PRINCIPAL,
        "cn=Administrator,dc=example");
        props.put(Context.SECURITY_CREDENTIALS,
        "<ldap-password>");
        
        InitialDirContext ctx = null;
        
        try {
        	ctx = new InitialDirContext(props);        
        } catch (Exception e) {        
        	System.err.println("Naming Exception while creating context");
        	System.err.println(e.getMessage());
        	throw e;
        }        	
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningObjFlag(true);
        
        NamingEnumeration enumSearchResult= null;
        try {
			// BasicAttributes(true) ignores case in attribute ids; a uid attribute with no values
			// matches any entry that has a uid, whatever its value.
			Attributes matchAttr = new BasicAttributes(true);
			Attribute userId = new BasicAttribute("uid");
				matchAttr.put(userId);
			enumSearchResult = ctx.search("", matchAttr);
			
        	//Check the results...
        	if (!enumSearchResult.hasMore())
        	{
        		System.err.println("Search failed");
        	}
	        	
			while (enumSearchResult.hasMore()) {
				SearchResult result = (SearchResult) enumSearchResult.next();
				Attributes attrs = result.getAttributes();
				NamingEnumeration enum2 = attrs.getAll();
				
				while(enum2.hasMore())
                {
                    Attribute attr=(Attribute)enum2.next();
                    // Prints each attribute as its id followed by one of its values in brackets,
                    // for example "uid [alice]".
                    System.out.println(attr.getID() + " [" + attr.get() + "]");
                }
				
			}
		} catch (Exception e) {
			System.err.println("Naming Exception while creating context2");
			System.err.println(e.getMessage());
			throw e;
		} finally {
			if (enumSearchResult != null) enumSearchResult.close();
			ctx.close();
		}
	}
	
    @Test
    public void testLdapCopyService()throws Exception{
    	
    	try {
			LdapCopyService ldapServ = new LdapCopyService();		
			
			ldapServ.setAdcUrl        ("ldap://ad.example/DC=example");
			ldapServ.setAdcPrincipal  ("CN=eve,CN=Users,dc=example");	
			ldapServ.setAdcCredentials("<adc-password>");
			
			ldapServ.setLdapUrl        ("ldap://ldap.example/dc=example");
			ldapServ.setLdapPrincipal  ("cn=Administrator,dc=example");
			ldapServ.setLdapCredentials("<ldap-password>");
			
			// Both endpoints must be set before these two calls; any exception prints a message
			// and is rethrown so the test fails.
			ldapServ.postRegister(true);
			ldapServ.rebindObjects();
		} catch (Exception e) {
			System.err.println("Not properly ended!");
			throw e;
		}    	
    	System.out.println("Properly ended!");
    }


}
