package org.lorsavo.ldap;

import java.security.Principal;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import lana.auth.AccessException;
import lana.auth.ArchiveUser;
import lana.auth.ArchiveUserAuthAPI;
import lana.auth.AuthenticationException;

import nl.zendatix.common.catalina.KerberosJndiResource;
import nl.zendatix.common.catalina.LdapJndiResource;
import nl.zendatix.lat.auth.authentication.EncryptionService;
import nl.zendatix.latimpl.auth.authentication.UnixCrypt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.lorsavo.security.auth.SimpleCallbackHandler;
import org.lorsavo.security.auth.User;
import org.lorsavo.security.auth.modules.ProjectLoginModule;

/**
 * Implementation of {@link ArchiveUserAuthAPI}, authenticates against an ldap server,
 * falling back to Kerberos.
 * 
 */
public class ArchiveUserAuthImpl implements ArchiveUserAuthAPI {
    
    private Log logger = LogFactory.getLog(ArchiveUserAuthImpl.class);

    /**
     * Values assigned to damlrPersonHostingService by getHostingService.
     */
    private static final String HOSTINGSRV_AMSORLDAP = "ams2/ldap";

    private static final String HOSTINGSRV_ACTIVEDIR = "active-directory";

    /**
     * Used whenever the configured factory is null or blank.
     */
    public static final String DEFAULT_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    
    public static final String DIGEST_METHOD = "SHA";
    
	public static final String INITIAL_CONTEXT_FACTORY_KEY = "org.lorsavo.ldap.initialContextFactory";

	public static final String LDAP_URL_KEY = "org.lorsavo.ldap.ldapUrl";
	
	public static final String LDAP_CREDENTIALS_KEY = "org.lorsavo.ldap.ldapCredentials";
	
	public static final String LDAP_PRICIPAL_KEY = "org.lorsavo.ldap.ldapPrincipal";

	public static final String LDAP_USER_DN_PREFIX_KEY = "org.lorsavo.ldap.userDNPrefix";
	
	public static final String LDAP_USER_DN_POSTFIX_KEY = "org.lorsavo.ldap.userDNPostfix";
	
	public static final String KERBEROS_KDC_KEY = "java.security.krb5.kdc";

	public static final String KERBEROS_REALM_KEY = "java.security.krb5.realm";
	
    
    // marks whether class was initialized
    private boolean mInited;    

	private String initialContextFactory;
    private String ldapUrl;
    private String ldapCredentials;
    private String ldapPrincipal;
    private String userDnPrefix = "uid=";
    private String userDnSuffix = ",dc=corp.example";
    private String mKerberosKdc = "NT01.CORP.EXAMPLE";
    private String mKerberosRealm = "CORP.EXAMPLE";

    private static final String WILDCARD = "*";

    private String mLdapJndiName;
    private String mKerberosJndiName;

	/**
	 * Initializes the instance, first checks JNDI, 
	 * which will always override any directly injected configuration.
	 * Values still unset afterwards are taken from the system properties.
	 * 
	 * @return		true whether initialization needed to be done, i.e. was not performed yet
	 * 				false if already initialized. Value is not set by the checks.
	 * @throws NamingException
	 */
    private boolean init() throws NamingException {
		// After the first complete run this returns at once. mInited is set only after every step
		// has returned, so a NamingException from a JNDI lookup leaves it false and the whole
		// sequence runs again on the next call.
		if(mInited)
		    return false;
		// Order matters. JNDI values are applied first, system properties only fill what is still
		// null or blank, and the export runs last so it sees the final Kerberos values.
		checkLdapJndi();
		checkLdapSysProps();
		checkKerberosJndi();
		checkKerberosSysProps();
        exportSysProps();
		mInited = true;
		return mInited;
	}
    
    /**
     * Checks for a JNDI LDAP-Server configuration.
     * @return			true whether resources are found and parametrized
     * @throws NamingException
     */
    private boolean checkLdapJndi() throws NamingException {
   		Context ictx = new InitialContext();
    	String jndi = getLdapJndiName();
    	if(jndi != null && jndi.trim().length() > 0) {
    		this.logger.info("trying to lookup KDC jndi datasource: " + jndi);
    		// The object bound under this name must be an LdapJndiResource; anything else fails
    		// with a ClassCastException.
    		LdapJndiResource res = (LdapJndiResource) ictx.lookup(jndi);
    		this.logger.info("found resource ref: " + res);
    		// prefer JNDI configuration
    		this.setLdapUrl(res.getUrl());
    		this.setLdapPrincipal(res.getPrincipal());
    		this.setLdapCredentials(res.getPassword());
    		// optional props
    		if(res.getContextFactory() != null) 
    			this.setInitialContextFactory(res.getContextFactory());
    		if(res.getUserPrefix() != null) 
    			this.setUserDnPrefix(res.getUserPrefix());
    		if(res.getUserSuffix() != null) 
    			this.setUserDnSuffix(res.getUserSuffix());    		
    		
    		return true;
    	}
    	return false;
    }
    
    /**
     * Fills the still unset LDAP settings from the system properties.
     * @return			the system properties that were used
     */
    private Properties checkLdapSysProps() {
    	Properties sysProps = System.getProperties();
    	Properties used = new Properties();
    	
    	String val = null;
		val = this.getInitialContextFactory();		
		// A setting counts as unset when it is null or blank. A key absent from the system
		// properties leaves the setting as it is. The returned Properties hold only the values
		// actually taken.
		if((val == null || val.trim().length() <= 0) && sysProps.containsKey(INITIAL_CONTEXT_FACTORY_KEY) ) {
			this.setInitialContextFactory(sysProps.getProperty(INITIAL_CONTEXT_FACTORY_KEY));
    		used.put(INITIAL_CONTEXT_FACTORY_KEY, this.getInitialContextFactory());
    	}				
		val = this.getLdapUrl();
		if((val == null || val.trim().length() <= 0) && sysProps.containsKey(LDAP_URL_KEY) ) {
			this.setLdapUrl(sysProps.getProperty(LDAP_URL_KEY));
    		used.put(LDAP_URL_KEY, this.getLdapUrl());
    	}				
		val = this.getLdapPrincipal();
		if((val == null || val.trim().length() <= 0) && sysProps.containsKey(LDAP_PRICIPAL_KEY) ) {
			this.setLdapPrincipal(sysProps.getProperty(LDAP_PRICIPAL_KEY));
    		used.put(LDAP_PRICIPAL_KEY, this.getLdapPrincipal());
    	}				
		val = this.getLdapCredentials();
		if((val == null || val.trim().length() <= 0) && sysProps.containsKey(LDAP_CREDENTIALS_KEY) ) {
			this.setLdapCredentials(sysProps.getProperty(LDAP_CREDENTIALS_KEY));
    		used.put(LDAP_CREDENTIALS_KEY, this.getLdapCredentials());
    	}
    			
    	return used;
    }
    

    
    /**
     * Checks for a JNDI Kerberos configuration.
     * @return			true whether resources are found and parametrized
     * @throws NamingException
     */
    private boolean checkKerberosJndi() throws NamingException {
   		Context ictx = new InitialContext();
    	String jndi = getKerberosJndiName();
    	if(jndi != null && jndi.trim().length() > 0) {
    		this.logger.info("trying to lookup KDC jndi datasource: " + jndi);
    		KerberosJndiResource kdcRes = (KerberosJndiResource) ictx.lookup(jndi);
    		this.logger.info("found resource ref: " + kdcRes);
    		// prefer JNDI configuration
    		if(kdcRes.getKdc() != null) 
    			this.setKerberosKdc(kdcRes.getKdc());
    		if(kdcRes.getRealm() != null) 
    			this.setKerberosRealm(kdcRes.getRealm());
    		return true;
    	}
    	return false;
    }
    
    /**
     * Fills the still unset Kerberos settings from the system properties.
     * @return			the system properties that were used
     */
    private Properties checkKerberosSysProps() {
    	Properties sysProps = System.getProperties();
    	Properties used = new Properties();
    	
    	String val = null;
		// mKerberosKdc and mKerberosRealm start with non-empty defaults, and the JNDI step only
		// sets non-null values. These system properties are therefore only taken when a setter has
		// made the field null or blank.
		val = this.getKerberosKdc();		
		if((val == null || val.trim().length() <= 0) && sysProps.containsKey(KERBEROS_KDC_KEY) ) {
    		this.setKerberosKdc(sysProps.getProperty(KERBEROS_KDC_KEY));
    		used.put(KERBEROS_KDC_KEY, this.getKerberosKdc());
    	}				
		val = this.getKerberosRealm();
		if((val == null || val.trim().length() <= 0) && sysProps.containsKey(KERBEROS_REALM_KEY) ) {
    		this.setKerberosRealm(sysProps.getProperty(KERBEROS_REALM_KEY));
    		used.put(KERBEROS_REALM_KEY, this.getKerberosRealm());
    	}				
    	return used;
    }
    
    /**
     * Sets the Kerberos system properties (realm and KDC) from the parameters given,
     * if they are not set yet. 
     */
    private void exportSysProps() {
    	Properties sysProps = System.getProperties();
    	// An existing system property is never overwritten, and each key is checked on its own.
    	// These properties are JVM-wide, so the exported values also apply to every other Kerberos
    	// login in the same JVM.
    	if(!sysProps.containsKey(KERBEROS_KDC_KEY)) {
    		String kdc = this.getKerberosKdc();
    		if(kdc != null && kdc.length() > 0) {
    			System.setProperty(KERBEROS_KDC_KEY, kdc);
    		}
    	}
    	if(!sysProps.containsKey(KERBEROS_REALM_KEY)) {
    		String realm = this.getKerberosRealm();
    		if(realm != null && realm.length() > 0) {
    			System.setProperty(KERBEROS_REALM_KEY, realm);
    		}    		
    	}
    }
    
    
    /**
     * Adds (register) a new user on the Ldap server
     *   
     * @param   user     a {@link lana.auth.ArchiveUser} to be added to the authentication server
     * @param   newPw   the password to set for this user as plaintext string. If null the password parameter of user will be used as encrypted pw in Ldap.   
     * 
     * @throws IllegalArgumentException		when user has no username
     * @throws AccessException				when the server could not be accessed
     */
    private void add(ArchiveUser user, String newPw) throws AccessException 
    {
    	this.logger.debug("adding user to ldap: " + user.username);
    	String uid = user.username;
    	if(uid != null && uid.trim().length() > 0) {
    		DamlrPerson person = new DamlrPerson();
    		person.setOrganizationName(user.organizationName);
    		person.setMail(user.mail);
    		person.setUserID(uid);
    		
    		String pw = user.pw;
    		// A non-null newPw is encrypted. An empty newPw becomes null in encrypt and so clears
    		// the password. With newPw null, user.pw is stored unchanged, as an already encrypted
    		// value.
    		if(newPw != null)
    			pw = this.encrypt(newPw);
    		if(pw != null)
    			person.setPassword(pw.getBytes());
    		else {
    			this.logger.warn("clearing pw for "+uid);
    			person.setPassword(null);
    		}
            
    		// give nice defaults
    		if(user.givenName == null)
    		    user.givenName = "unknown";
    		person.setGivenName(user.givenName);
    		
            if(user.surName == null)
                user.surName = "unknown";
			person.setSurname(user.surName);

            if(user.displayName == null)
                user.displayName = "unknown";
            person.setDisplayName(user.displayName);

            if(user.damlrPersonHostingInstitute == null)
                user.damlrPersonHostingInstitute = "unknown";
            person.setDamlrPersonHostingInstitute(user.damlrPersonHostingInstitute);
            
    		DirContext context = null;
    		try {
    			context = this.connectToLdap();
                // Rdn.escapeValue keeps a uid containing ',', '+' or '=' inside a single RDN, e.g.
                // "a,b" gives "userID=a\,b". rebind replaces an existing entry of the same name.
                String userID = "userID=" + Rdn.escapeValue(uid);
    			context.rebind(userID, person);    			
    		} catch (NamingException e) {
    			throw new AccessException(e);
    		} finally {
    		    this.closeLdapContext(context);
    		}        
    	} else
    		throw new IllegalArgumentException("user has no uid, cannot add") ;
    }
    
    /**
     * Authenticates the given <code>user</code> with LDAP 
     * given the password <code>passwd</code>. 
     * If this fails, also tries Kerberos auth with the same uid / password.
     * This falls back to the given password. If authentication via
     * this service is successful, the user should also be able to authenticate 
     * with the same principal and password combination directly on the kerberos servers.
     * It is also possible to use <username> as principal. 
     * 
     *  
     * @param   username    a string naming the username
     * @param   passwd  the password to use for authentication.
     *                  passwd must be in plaintext.
     * 
     * @throws AuthenticationException when something goes wrong
     */
    @Override
    public void authenticate(String username, String passwd) throws AuthenticationException 
    {
    	// Both null checks run before init, so a rejected call triggers no configuration lookup.
    	if(passwd == null) {
    	    throw new AuthenticationException("authentication failed, invalid credential", new NullPointerException("password was null"));
    	}    	
    	
    	if(username == null) {
    	    throw new AuthenticationException("authentication failed, invalid credential", new NullPointerException("uid was null"));
        }
    	
    	String how = "LDAP";
    	boolean loginSuccess = false;
    	// setup datastructs.
    	try {
			init();
    	} catch (NamingException nE) {
			String msg = "could not init kdc properly!";
			logger.fatal(msg, nE);
			throw new AuthenticationException(msg, nE);
    	}
    	Exception ldapException = null;
    	// auth LDAP
    	DirContext ctx = null;
    	try {
    		// The bind is the credential check. A returned context means LDAP accepted the DN
    		// built by toPrincipalDN together with the password. A NamingException is kept only
    		// for logging and leads to the Kerberos attempt.
    		ctx = this.connectToLdap(username, passwd);	// LDAP auth
			if(ctx != null) 
				loginSuccess = true;
    	} catch (NamingException e) {
			ldapException = e;
    	} finally {
    		try {
				// A failure to close after a successful bind is recorded, but loginSuccess stays
				// true, so Kerberos is not tried in that case.
				this.closeLdapContext(ctx);
			} catch (AccessException e1) {
				ldapException = e1;
			}
    	}
    	// try KDC authentication as fallback 
    	if(!loginSuccess) {
    		how = "KDC";
    		// strip the username 
    		if(username.indexOf('@') != -1 ) {
    			username = username.substring(0,username.indexOf('@'));
    		}
	    	// username
	        Principal user = new User(username);
	        // setup
	        Subject subject = new Subject();
	        subject.getPrincipals().add(user);
	
	        ProjectLoginModule lc = new ProjectLoginModule();
	        // initialize
	        lc.initialize(subject, new SimpleCallbackHandler(username,passwd),
	        		null, null);
	
	        // attempt login and commit
	        try {
	        	// The commit result overwrites the login result, so the outcome follows commit
	        	// alone. A LoginException from either call ends with an AuthenticationException,
	        	// and the LDAP error is then only logged.
	        	loginSuccess = lc.login();
	        	loginSuccess = lc.commit();
	        } catch(LoginException e) {
	        	if(ldapException != null)
	        		logger.error("authenticate: error LDAP authenticating user="+username+" error="+ldapException);
	        	logger.error("authenticate: error KDC authenticating user="+username+" " + e.getMessage());
	        	throw new AuthenticationException(e);
	        } 
    	}

        // auth failed?
    	if(!loginSuccess) {
    		logger.error("Authentication failed, credentials incorrect for user: " + username);
    		throw new AuthenticationException("Authentication failed, credentials incorrect.");
    	}
		logger.debug("Authentication successful using "+how+" for user: "+username);
    	
    	return;
    }
    
    /**
     * Authenticates the given <code>user</code> with LDAP 
     * given the password <code>passwd</code>. 
     * If this fails, also tries Kerberos auth with the same uid / password.
     * This falls back to the given password. If authentication via
     * this service is successful, the user should also be able to authenticate 
     * with the same principal and password combination directly on the kerberos servers.
     * It is also possible to use the plain username as principal. 
     * 
     * @see {@link ArchiveUserAuthImpl#authenticate(String uid, String passwd)}
     * 
     * @param   user    an {@link lana.auth.ArchiveUser} to authenticate with
     * @param   passwd  the password to use for authentication.
     *                  passwd must be in plaintext.
     * 
     * @throws AuthenticationException when something goes wrong
     */
    @Override
    public void authenticate(ArchiveUser user, String passwd) throws AuthenticationException {
		authenticate(user.username,passwd);
    }

    /**
     * Removes the given username from LDAP.
     * 
     * @param username		the username to be removed from LDAP
     * 
     * @throws AccessException when something goes wrong
     */
    @Override
    public void delete(String username) throws AccessException {
        DirContext ctx = null;
        try {
        	this.logger.debug("deleting user from ldap: " + username);
        	ctx = this.connectToLdap();
        	// A missing entry arrives as a NamingException subclass and is wrapped like any other
        	// failure.
        	ctx.unbind("userId="+Rdn.escapeValue(username));
        } catch (NamingException e) {
        	throw new AccessException(e);
        } finally {
        	this.closeLdapContext(ctx);
        }
    }
    
    
    /**
     * Tries to close the context, if not null.
     * 
     * @param ctx		the context to close
     * @throws AccessException
     */
    private void closeLdapContext(DirContext ctx) throws AccessException {
        if(ctx != null) {
        	try {
				ctx.close();
			} catch (NamingException e) {
				throw new AccessException(e);
			}
        }
    }
    
    /**
     * Gets the wildcard used for the user LDAP
     */
    @Override
    public String getWildcard() {
        return WILDCARD;
    }
    
    /**
     * Wildcards the given String using the givens wildcard from 
     * {@link #getWildcard()}. Optionally also inserts at the given index, 
     * appends otherwise.
     * 
     * @param   target  the string to wildcard
     * @param   i       the index to insert at
     * 
     * @return  the wildcared string 
     */
    @Override
    public String wildcard(String target, Integer i) {
        StringBuffer result = new StringBuffer();
        // Examples with target "smith": i null or at least 5 gives "smith*", i 0 or negative gives
        // "*smith", i 2 gives "sm*ith". target.length() is only read when i is non-null.
        String wc = getWildcard();
        if(i == null
                || i.intValue() >= target.length() // not found in String
        )
        {
			result.append(target);
			result.append(wc);
			return result.toString();			
        }
        if(i.intValue() <= 0) {
        	// prepend
        	return wc + target;
        }
		result.append(target.substring(0,i.intValue()));
		result.append(wc);
		result.append(target.substring(i.intValue()));
        return result.toString();
    }
    
    /** 
     * Searches LDAP for the given attribute, returns the requested values of the 
     * record. 
     * 
     * @param   attributeName   the attribute to search with
     * @param   value           the value of the attribute
     * 
     * @return  an Set of {@link ArchiveUser} template for the found users
     * 
     * @throws AccessException 
     */
    @Override
    public Set lookup(String attributeName, String value) throws AccessException {
        Set result = new HashSet();
        DirContext ctx = null;
        try {
            ctx = this.connectToLdap();
            
            NamingEnumeration enumSearchResult = null;
            
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// specify the attributes to be returned
			String[] returnAttrs = {
					"uid", "userPassword", "organizationName", "mail", "surName",
					"givenName", "displayName","eduPersonAffiliation",
					"damlrpersonAffiliation","damlrPersonHostingInstitute"			
			};
			constraints.setReturningAttributes(returnAttrs);
			
			StringBuffer cond = new StringBuffer();
			// Only the value is escaped; attributeName is inserted as given. With attributeName
			// "uid", the value "a(b)*" gives the filter "uid=a\28b\29*".
			cond.append(attributeName).append("=").append(escapeFilterValue(value));
            
            // Base "" starts at the context named by the provider URL, and the subtree scope
            // covers everything below it.
            enumSearchResult = ctx.search("", cond.toString(), constraints);
			// No match returns the empty set, never null.
			if (!enumSearchResult.hasMore()) {
            	this.logger.info("found no results for parameter: " + cond);
                return result;
            }
			
            while(enumSearchResult.hasMore()) {
                SearchResult searchResult = (SearchResult) enumSearchResult.next();
                ArchiveUser aUser = new ArchiveUser();

            	Attributes attrs = searchResult.getAttributes();
            	Attribute attb = attrs.get("uid");
            	
            	// An entry without uid throws IllegalStateException. It is not a NamingException,
            	// so it escapes unwrapped, and the finally block still closes the context.
            	if(attb == null)
            		throw new IllegalStateException("mandatory attribute 'userId' not found");
            	// Attribute.get() yields only the first value, so only one value of a multi-valued
            	// attribute is kept.
            	aUser.username = (String) attb.get();
            	
            	attb = attrs.get("userPassword");
            	aUser.pw = attb != null ? new String((byte[])attb.get()) : null;

            	attb = attrs.get("o");
            	aUser.organizationName = attb != null ? (String) attb.get() : null;

            	attb = attrs.get("mail");
            	aUser.mail = (attb != null ? (String) attb.get() : null);
            	
            	attb = attrs.get("sn");
            	aUser.surName = (attb != null ? (String) attb.get() : null);

            	attb = attrs.get("givenName");
            	aUser.givenName = (attb != null ? (String) attb.get() : null);
            	
            	attb = attrs.get("displayName");
            	aUser.displayName = (attb != null ? (String) attb.get() : null);

            	attb = attrs.get("eduPersonAffiliation");
            	aUser.eduPersonAffiliation = (attb != null ? (String) attb.get() : null);

            	attb = attrs.get("damlrPersonAffiliation");
            	aUser.damlrPersonAffiliation = (attb != null ? (String) attb.get() : null);

            	attb = attrs.get("damlrPersonHostingInstitute");
            	aUser.damlrPersonHostingInstitute = (attb != null ? (String) attb.get() : null);

            	// This is derived from the password just read. A non-empty userPassword gives
            	// "ams2/ldap"; a missing or empty one gives "active-directory".
            	aUser.damlrPersonHostingService = this.getHostingService(aUser);

                result.add(aUser);
            }

        } catch (NamingException e) {
            throw new AccessException(e);
        } finally {
            this.closeLdapContext(ctx);
        }
        return result;
    }

    /**
     * Gets the hosting service of the user: the ldap service if the user 
     * can be administrated (has a password set), active directory otherwise.
     * 
     * @param archUser
     * @return
     */
    private String getHostingService(ArchiveUser archUser) {
		return isAdministrable(archUser).booleanValue() ? HOSTINGSRV_AMSORLDAP : HOSTINGSRV_ACTIVEDIR;
    }

    /**
     * Escapes the special characters of an LDAP filter value (RFC 4515),
     * keeping the wildcard so that wildcard searches still work.
     *
     * @param value	the filter value
     * @return		the escaped value, null for null
     */
    private static String escapeFilterValue(String value) {
        // '*' passes through unchanged so that wildcard searches work, which means a literal
        // asterisk cannot be searched for. Example: "x\y" becomes "x\5cy".
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Checks whether the user can be administrated or not.
     *
     * @param archUser
     * @return
     */
    private Boolean isAdministrable(ArchiveUser archUser) {
		// An empty password counts the same as none.
		return archUser.pw != null && archUser.pw.length() > 0;
	}

	@Override
	public Set getAll() throws AccessException {
        // The filter "userId=*" is a presence filter and matches every entry carrying that
        // attribute.
        return this.lookup("userId",WILDCARD);
    }

    @Override
    public ArchiveUser get(String uid) throws AccessException {
        // Rejecting '*' keeps the lookup an exact match. A null uid throws NullPointerException
        // here. With several matches, the result is whichever user the HashSet iterator yields
        // first.
        if(uid.indexOf(WILDCARD) >= 0)
            throw new IllegalArgumentException("uid must not contain wildcard *");
        Set searchResult = this.lookup("userId",uid);
        return searchResult != null && !searchResult.isEmpty() ? (ArchiveUser) searchResult.iterator().next() : null;
    }
    
    /**
     * Updates an existing user on Ldap.
     *   
     * @param   user    	{@link ArchiveUser} representing the user to update.
     * 
     * @throws  AccessException			when the server could not be accessed
     * @throws  IllegalArgumentException when user has no uid
     */
    private void update(ArchiveUser user) throws AccessException {
        DirContext personCtx = null;
        try {
            this.logger.debug("updating user on ldap "+user); 
            String uid = user.username;
            if(uid == null || uid.trim().length() <= 0)
                throw new IllegalArgumentException("user has no uid, cannot update") ;
            
            // do the update
            personCtx = this.lookupPersonCtx(uid);
          
            Attributes attrs = personCtx.getAttributes("");

            // Unlike add, pw is written exactly as given, with no encryption. A null pw only logs
            // this warning.
            if(user.pw == null) {
                this.logger.warn("clearing pw for " + user.username);
            }
            Attribute pw = attrs.get("userPassword");
            if(pw == null) {
                pw = new BasicAttribute("userPassword");
                attrs.put(pw);
            }
			pw.clear();
			pw.add(0,user.pw); // do not encrypt
            
            // Always true, so the hosting institute is always replaced.
            boolean updtHost = true;
            if(updtHost) {
            	Attribute host = attrs.get("damlrPersonHostingInstitute");
            	if(host == null) {
                    host = new BasicAttribute("damlrPersonHostingInstitute");
                    attrs.put(host);
                }
                host.clear();
            	host.add(0,user.damlrPersonHostingInstitute);
            }
            
            Attribute organizationName = attrs.get("o");
            if(organizationName == null) {
                organizationName = new BasicAttribute("o");
                attrs.put(organizationName);
            }
            organizationName.clear();
            organizationName.add(0,user.organizationName);

            Attribute mail = attrs.get("mail");
            if(mail == null) {
                mail = new BasicAttribute("mail");
                attrs.put(mail);
            }
            mail.clear();
            mail.add(0,user.mail);
            
            // sn gets user.surName as is, null included. Only givenName and displayName are
            // defaulted below.
            Attribute surName = attrs.get("sn");
            if(surName == null) {
                surName = new BasicAttribute("sn");
                attrs.put(surName);
            }
            surName.clear();
            surName.add(0,user.surName);
            
            Attribute givenName = attrs.get("givenName");
            if(givenName == null) {
                givenName = new BasicAttribute("givenName");
                attrs.put(givenName);
            }
            givenName.clear();
            // As in add, the default is written back into the caller's ArchiveUser.
            if(user.givenName == null)
                user.givenName = "unknown";
            givenName.add(0,user.givenName);

            Attribute displayName = attrs.get("displayName");
            if(displayName == null) {
                displayName = new BasicAttribute("displayName");
                attrs.put(displayName);
            }
            displayName.clear();
            if(user.displayName == null)
                user.displayName = "unknown";
            displayName.add(0,user.displayName);

            Attribute eduPersonAffiliation = attrs.get("eduPersonAffiliation");
            if(eduPersonAffiliation == null) {
                eduPersonAffiliation = new BasicAttribute("eduPersonAffiliation");
                attrs.put(eduPersonAffiliation);
            }
            eduPersonAffiliation.clear();
            eduPersonAffiliation.add(0,user.eduPersonAffiliation);
            
            Attribute damlrPersonAffiliation = attrs.get("damlrPersonAffiliation");
            if(damlrPersonAffiliation == null) {
                damlrPersonAffiliation = new BasicAttribute("damlrPersonAffiliation");
                attrs.put(damlrPersonAffiliation);
            }
            damlrPersonAffiliation.clear();
            damlrPersonAffiliation.add(0,user.damlrPersonAffiliation);

            // REPLACE_ATTRIBUTE applies to every attribute in attrs, including the ones read from
            // the entry and not changed above.
            personCtx.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE,attrs);
        } catch (NamingException e) {
            throw new AccessException(e);
        } finally {
            this.closeLdapContext(personCtx);
        }
    }

    /**
     *  Updates the password for an existing user
     *  
     *  @param  username     the username to update the password for
     *  @param  newPw      the new PLAINTEXT password
     *
     *  @throws AccessException when something goes wrong
     */
    @Override
    public void updatePassword(String username, String newPw) throws AccessException {
        DirContext personCtx = null;
        try {
			this.logger.debug("updating pw for: " + username);
        	// A null or empty newPw encrypts to null, and the password is then cleared.
        	String encrypted = this.encrypt(newPw);
        	if(encrypted == null)
        		this.logger.warn("clearing pw for "+username);
        	personCtx = this.lookupPersonCtx(username);
            Attributes attrs = personCtx.getAttributes("");
            Attribute password = attrs.get("userPassword");
            if(password == null) {
                password = new BasicAttribute("userPassword");
                attrs.put(password);
            }
            password.clear();
            
            password.add(0,encrypted);
            
            personCtx.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE,attrs);
        } catch (NamingException e) {
            throw new AccessException(e);
        } finally {
            this.closeLdapContext(personCtx);
        }
    }

    /**
     * Save the user to the authentication server(s)
     * 
     * @param user {@link ArchiveUser} to save
     * 
     * @throws AccessException      if the authentication could not be accessed
     */
    @Override
    public void save(ArchiveUser user) throws AccessException {
        this.store(user,null);
    }
    
    /**
     * Save the user to the authentication server(s). If newPw is not null, encrypt it and set it as password
     *
     * @param  user  {@link lana.auth.ArchiveUser} to save
     * @param  newPw    the password to use for external authentication. 
     *       the password must be unencrypted `clear' text.
     *       It is encrypted with the {@link EncryptionService} if set, with UnixCrypt otherwise.
     *
     * @throws AccessException      if the authentication server could not be accessed
     */
    @Override
    public void save(ArchiveUser user, String newPw) throws AccessException {
        this.store(user,newPw);
    }
    
    /**
     * Stores an {@link ArchiveUser} to LDAP. 
     * Optionally sets its password. This password is meant to be not already encrypted.
     * If <code>newPw</code> is null, the user password is set to the password field of the user as is.
     * If the user already exists it is updated, otherwise it is created.
     *    
     * @param   user    ArchiveUser to write
     * @param   newPw   the password to set for this user as plaintext string. If null the password parameter of user will be used as encrypted pw in Ldap.   
     * 
     * @throws AccessException 
     */
    private void store(ArchiveUser user, String newPw) throws AccessException {
        // find out if the user is in LDAP already
        this.logger.debug("saving user to ldap "+user.username);
        // Existence is decided by get, so a username containing '*' fails with
        // IllegalArgumentException before anything is written.
        ArchiveUser target = this.get(user.username);
        
        if(target == null) {
            /* user not yet in ldap.. add */
            this.add(user,newPw);
        } else {
            /* update user profile with the password field as is */
            this.update(user);
			// Profile and password are two separate modifications. If updatePassword fails, the
			// changes made by update remain. With newPw null, the stored password is whatever
			// update wrote from user.pw.
			if(newPw != null) 				// separate since password may be null, i.e. [unchanged] 
				this.updatePassword(user.username, newPw);
        }
    }

    /**
     * Looks up UserProfile for uid. Throws error if not existing
     * @param uid 	uid of user
     * @throws NamingException	in case of problems retrieving user
     */
   private DirContext lookupPersonCtx(String uid) throws NamingException {
		DirContext ctx = null;
		try {
			// The parent context is closed in finally. The returned person context stays open, and
			// the caller closes it through closeLdapContext.
			ctx = this.connectToLdap();		// binds as the configured principal for changing attribs
			DirContext person = (DirContext) ctx.lookup("userId="+Rdn.escapeValue(uid));
			return person;
		} finally {
			if(ctx!=null)
				ctx.close();
		}
	}
    
    /**
     * Not supported, always throws a RuntimeException.
     */
    @Override
    public void setLogger(Logger myLogger) {
        // Always throws. Logging goes through the commons-logging field instead.
        throw new RuntimeException("Not implemented");
    }
    
	/**
	 * Gets <code>initialContextFactory</code>.
	 * @return Returns {@link initialContextFactory} as String.
	 **/
	public String getInitialContextFactory() {
		return this.initialContextFactory;
	}
	
	/**
	 * Sets the <code>initialContextFactory</code>.
	 * @param initialContextFactory The initialContextFactory to set.
	 */
	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}
	
	/**
	 * Gets <code>ldapCredentials</code>.
	 * @return Returns {@link ldapCredentials} as String.
	 **/
	public String getLdapCredentials() {
		return this.ldapCredentials;
	}
	
	/**
	 * Sets the <code>ldapCredentials</code>.
	 * @param ldapCredentials The ldapCredentials to set.
	 */
	public void setLdapCredentials(String ldapCredentials) {
		this.ldapCredentials = ldapCredentials;
	}
	
	/**
	 * Gets <code>ldapPrincipal</code>.
	 * @return Returns {@link ldapPrincipal} as String.
	 **/
	public String getLdapPrincipal() {
		return this.ldapPrincipal;
	}
	
	/**
	 * Sets the <code>ldapPrincipal</code>.
	 * @param ldapPrincipal The ldapPrincipal to set.
	 */
	public void setLdapPrincipal(String ldapPrincipal) {
		this.ldapPrincipal = ldapPrincipal;
	}
	
	/**
	 * Gets <code>ldapUrl</code>.
	 * @return Returns {@link ldapUrl} as String.
	 **/
	public String getLdapUrl() {
		return this.ldapUrl;
	}
	
	/**
	 * Sets the <code>ldapUrl</code>.
	 * @param ldapUrl The ldapUrl to set.
	 */
	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}
	
	/**
	 * Gets <code>postfix</code>.
	 * @return Returns {@link postfix} as String.
	 **/
	public String getUserDnSuffix() {
		return this.userDnSuffix;
	}
	
	/**
	 * Sets the <code>postfix</code>.
	 * @param userDNPostfix The postfix to set.
	 */
	public void setUserDnSuffix(String userDNPostfix) {
		this.userDnSuffix = userDNPostfix;
	}
	
	/**
	 * Gets <code>prefix</code>.
	 * @return Returns {@link prefix} as String.
	 **/
	public String getUserDnPrefix() {
		return this.userDnPrefix;
	}
	
	/**
	 * Sets the <code>prefix</code>.
	 * @param userDNPrefix The prefix to set.
	 */
	public void setUserDnPrefix(String userDNPrefix) {
		this.userDnPrefix = userDNPrefix;
	}
	
	/**
	 * Connects to LDAP using configured Principal.
	 * Initializes if not done so yet, (!) 
	 * this will reset the username/password to the configured principal 
	 *  
	 * @return  opened {@link DirContext}
	 * @throws  NamingException 
	 */
	private DirContext connectToLdap() throws NamingException {
    	// init runs before the settings are read, so JNDI and system property values are already
    	// in place. The bind uses the configured service principal, never a user's credentials.
    	this.init();
		String ctx = this.getInitialContextFactory();
		if(ctx == null || ctx.trim().length() <= 0)
			// fall back to the default factory
        	ctx = DEFAULT_INITIAL_CONTEXT_FACTORY;
		String url = this.getLdapUrl();
		String pcplDN = this.getLdapPrincipal();
        String pw = this.getLdapCredentials();
        return connectToLdap(ctx, url, pcplDN, pw);
	}
	
	/**
	 * Connects to LDAP using the given credentials (does not use configured Principal).
	 * Initializes if not done so yet.
	 *  
	 * @param uid		the username
	 * @param pw		the password
	 * @return  opened {@link DirContext}
	 * @throws  NamingException 
	 */
	private DirContext connectToLdap(String uid, String pw) throws NamingException {
    	this.init();
		String ctx = this.getInitialContextFactory();
		if(ctx == null || ctx.trim().length() <= 0)
			// fall back to the default factory
        	ctx = DEFAULT_INITIAL_CONTEXT_FACTORY;
		String url = this.getLdapUrl();
		// Example with the default prefix "uid=" and suffix ",dc=corp.example": uid "jdoe" gives
		// "uid=jdoe,dc=corp.example".
		String pcplDN = this.toPrincipalDN(uid);
        return connectToLdap(ctx, url, pcplDN, pw);
	}

	/**
	 * Converts a uid to a LDAP search DN, 
	 * applying {@link userDnPrefix} and {@link userDnSuffix} if they are not null
	 * 
	 * @param uid	string with the UID
	 * @return		the LDAP compliant DN
	 */
	private String toPrincipalDN(String uid) {
		StringBuffer result = new StringBuffer();
		String px = this.getUserDnPrefix();
		String sx = this.getUserDnSuffix();
		// A null prefix or suffix is skipped. If both are null, the escaped uid alone is used as
		// the DN.
		if(px != null)
			result.append(px);
		result.append(Rdn.escapeValue(uid));
		if(sx == null)
			return result.toString();
		result.append(sx);
		return result.toString();
	}

	/**
	 * Connects to LDAP using the given context factory, url, principal DN and password.
	 * Initializes if not done so yet.
	 *  
	 * @param ctx		the initial context factory
	 * @param url		the LDAP url
	 * @param pcplDN	the DN of the principal
	 * @param pw		the password
	 * @return  opened {@link DirContext}
	 * @throws  NamingException 
	 */
	private DirContext connectToLdap(String ctx, String url, String pcplDN, String pw) throws NamingException {
    	this.init();
		// Hashtable rejects null values, so a null factory, url, principal DN or password fails
		// here with a NullPointerException rather than a NamingException. The LDAP provider binds
		// while constructing the InitialDirContext, so wrong credentials surface as a
		// NamingException from this call.
		Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, ctx);
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, pcplDN);
        env.put(Context.SECURITY_CREDENTIALS, pw);
        return new InitialDirContext( env );
	}

	/**
	 * Encrypts a plaintext password with the {@link EncryptionService} if set,
	 * with UnixCrypt otherwise.
	 * 
	 * @param   pw  the plaintext password to encrypt.
	 * @return  the encrypted password, null for a null or empty password
	 */
	private String encrypt(String pw) {
		// Empty counts as null. Both return null, which add and updatePassword treat as clearing
		// the password.
		if(pw != null && pw.length() <= 0) {
			pw = null;
		}
		if(pw == null) {
			return null;
		}
		EncryptionService encryptSrv = this.getEncryptionService();
    	if(encryptSrv == null)
    		return	"{CRYPT}" + UnixCrypt.crypt(pw);
		return encryptSrv.encrypt(pw);
	}

	/**
     * Gets the value of field <code>mKerberosKdc</code>.
     * 
     * @return the Kdc
     */
    public String getKerberosKdc()
    {
        return this.mKerberosKdc;
    }

    /**
     * Sets the value of field <code>mKerberosKdc</code>.
     * 
     * @param the Kdc to set.
     */
    public void setKerberosKdc(String pKdc)
    {
        this.mKerberosKdc = pKdc;
    }

    /**
     * Gets the value of field <code>mKerberosRealm</code>.
     * 
     * @return the Realm
     */
    public String getKerberosRealm()
    {
        return this.mKerberosRealm;
    }

    /**
     * Sets the value of field <code>mKerberosRealm</code>.
     * 
     * @param the Realm to set.
     */
    public void setKerberosRealm(String pRealm)
    {
        this.mKerberosRealm = pRealm;
    }

    /**
     * Gets the value of field <code>mKerberosJndiName</code>.
     * 
     * @return the KerberosJndiName
     */
    public String getKerberosJndiName()
    {
        return this.mKerberosJndiName;
    }

    /**
     * Sets the value of field <code>mKerberosJndiName</code>.
     * 
     * @param the KerberosJndiName to set.
     */
    public void setKerberosJndiName(String pKerberosJndiName)
    {
        this.mKerberosJndiName = pKerberosJndiName;
    }

    /** JNDI name of the LDAP resource.
     * Gets <code>mLdapJndiName</code>.
     * @return Returns {@link mLdapJndiName} as String.
     **/
    public String getLdapJndiName() {
    	return this.mLdapJndiName;
    }
    
    /** JNDI name of the LDAP resource.
     * Sets the <code>mLdapJndiName</code>.
     * @param ldapJndiName The mLdapJndiName to set.
     */
    public void setLdapJndiName(String ldapJndiName) {
    	this.mLdapJndiName = ldapJndiName;
    }
    
    public void setEncryptionSrv(EncryptionService encSrv) {
		this.encryptionSrv = encSrv;
	}
	
    private EncryptionService encryptionSrv;
	
	public EncryptionService getEncryptionService() {
		return this.encryptionSrv;
	}
    

}
