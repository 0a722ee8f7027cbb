/*
 * Copies person entries from a source directory, called the ADC here, into a target LDAP directory
 * on a repeating JMX timer. The constructor loads configuration into the annotated setters through
 * PropertyConfigurator and registers the service with an MBean server; registration tests both
 * connections, runs one copy and starts the timer. Every timer tick, and every attribute-change
 * notification the service sends to itself, ends in rebindObjects. That method reads ADC users
 * into DamlrPerson objects, skips users whose target entry already has a password, and binds the
 * rest. The connection settings and the interval live in fields shared by the setters, the timer
 * handling and the copy runs.
 */
package org.lorsavo.ldap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.management.AttributeChangeNotification;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.timer.Timer;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.calvetor.rmis.CalvetorMBeanI;

/**
 * LdapCopyService.java
 * 
 * Copy public-relevant information from one LDAP to another.
 * e.g. ADC --> TLAM LDAP
 */
public class LdapCopyService extends NotificationBroadcasterSupport implements 
		LdapCopyServiceMBean, NotificationListener, MBeanRegistration, CalvetorMBeanI {
	
	public static final String MBEAN_NAME = "org.damlr.ldap:type=ldapCopyService";	
	public static final String DEFAULT_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String CONFIGURATION_PROPERTY_NAME = "org.lorsavo.ldap.configuration";
	/**
	 * Timer period in milliseconds, so the default fires once per second.
	 */
	public static final Long DEFAULT_INTERVAL = 1000L;
	
	static Log logger = LogFactory.getLog(LdapCopyService.class);
	/**
	 * Organization name, affiliation and hosting institute defaults are set on each new
	 * DamlrPerson before the entry's ADC attributes are put into it.
	 */
	static String DEFAULT_ORGANIZATION_NAME ="Example Language Institute";
	static String DEFAULT_EDUPERSON_AFFILIATION ="unspecified";
	static String DEFAULT_DAMLRPERSON_HOSTINGINSTITUTE ="EXLI";
	static String DEFAULT_DAMLRPERSON_AFFILIATION ="unspecified";
	/**
	 * Read on the target to decide whether a user is already provisioned, and written when an
	 * expired account is taken over.
	 */
	static String USER_PASSWORD_ATTRIBUTE = "userPassword";

	private String ldapUrl;
	private String ldapCredentials = "";
	private String ldapPrincipal;
	private String adcUrl;
	private String adcCredentials ="";
	private String adcPrincipal;
	public String initialContextFactory = DEFAULT_INITIAL_CONTEXT_FACTORY;
	/**
	 * Stored in milliseconds and used directly as the timer period; the getter reports it in
	 * seconds.
	 */
	private Long interval = DEFAULT_INTERVAL;
	private String userDNPrefix = "uid=";
	private String userDNPostfix = null;
	/**
	 * Created and started in postRegister and stopped in preDeregister, so it is null before
	 * registration.
	 */
	private Timer timer = null;
	/**
	 * Incremented once per attribute-change notification so that listeners can order them.
	 */
	private long sequenceNumber = 0;
	/**
	 * Written as the userPassword of expired accounts; it stays null until the takingOverPwd
	 * property is set.
	 */
	private String standardPasswordForTakingOver;
	//The password that the server assigns to the user accounts being taken over. 
	 @PropertyConfigurator.Property(name="takingOverPwd")
	public void setStandardPasswordForTakingOver(String takingOverPwd) {
		this.standardPasswordForTakingOver = takingOverPwd;
	}

	/**
	 * Creating the service also starts it: registering with the MBean server calls postRegister,
	 * which runs a first copy and starts the timer.
	 */
	public LdapCopyService() throws InstanceAlreadyExistsException, 
			MBeanRegistrationException, NotCompliantMBeanException {
		
		MBeanServer server = getServer();
		
		ObjectName name = null;
		try {
			name = new ObjectName(MBEAN_NAME);
		} catch (MalformedObjectNameException e) {
			logger.fatal("!!!!!!! Contact developer: ",e);
		} catch (NullPointerException e) {
			logger.fatal("!!!!!!! Contact developer: ",e);
		}
		
		// Configuration is loaded before registration so that postRegister tests the connections
		// and runs the first copy with the configured values.
		this.initialize();

		server.registerMBean(this, name);
	}
	
	/**
	 * Runs one full copy pass and opens fresh connections to both directories each time, closing
	 * them in the finally block, so passes share no connection. Only entries with a valid mail
	 * address and both a given name and a surname can be bound. resultCounter counts successful
	 * binds, while adcEntriesCounter counts every ADC result, skipped ones included.
	 */
	public void rebindObjects() {
		
		// Captured once so that every entry in this pass is tested for expiry against the same
		// instant.
		Date now = new Date(System.currentTimeMillis());
		
		logger.debug("rebindObjects entering");
		SearchControls ctls = new SearchControls();
		// Only these attributes are read from each ADC person; anything else on the entry is not
		// copied.
		String[] attrIds = { 
				"mail",
				"sn",
				"cn",
				"givenName",
				"accountExpires"
		};
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		ctls.setReturningObjFlag(true);
		ctls.setReturningAttributes(attrIds);
		SearchControls ctlsAr = new SearchControls();
		// Only these are fetched from the target, since the lookup just has to see whether
		// userPassword exists.
		String[] attrIdsAr = { 
				                "userID",
				                "userPassword"
		                   };
		ctlsAr.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ctlsAr.setReturningObjFlag(true);
		ctlsAr.setReturningAttributes(attrIdsAr);
		
		int resultCounter = 0;
		int adcEntriesCounter = 0;
		DirContext adcContext = null;
		DirContext ldapContext = null;
		try{adcContext = connectToLdap(adcUrl, adcPrincipal, adcCredentials);}
		catch(NamingException e1){logger.error("Cannot connect to ADC: " + adcUrl + " as " + adcPrincipal); }
		try{ldapContext = connectToLdap(ldapUrl, ldapPrincipal, ldapCredentials);}
		catch(NamingException e1){logger.error("Cannot connect to LDAP: " + ldapUrl + " as " + ldapPrincipal); }
		// If either connection failed, the pass is abandoned after closing the one that did open,
		// so no copy runs against a single directory.
		if(adcContext == null || ldapContext == null){
			try{
				if(adcContext != null) adcContext.close();
				if(ldapContext != null) ldapContext.close();
			}catch(NamingException e){
				logger.warn("Connection could not be closed.",e);
			}
			return;
		}
		NamingEnumeration enumSearchResult = null;
		try{
			// Searches the whole subtree under CN=Users for Person entries and excludes members of
			// the built-in Administrators group.
			enumSearchResult = adcContext.search(
					"CN=Users",
					"(& (objectClass=Person) (!(memberOf=CN=Administrators,CN=Builtin,DC=institute,DC=example)))",
					ctls);
			
			// An empty result is only logged; the loop below then does nothing and the summary
			// reports 0 of 0.
			if(!enumSearchResult.hasMore()){
				logger.error("Search for entries failed");
			}
			while(enumSearchResult.hasMore()){

				SearchResult result = (SearchResult)enumSearchResult.next();
				adcEntriesCounter++;
				Attributes attrs = result.getAttributes();
				NamingEnumeration attributeEnum = attrs.getAll();
				
				DamlrPerson damlr = new DamlrPerson();
				damlr.setOrganizationName(DEFAULT_ORGANIZATION_NAME);
				damlr.setDamlrPersonAffiliation(DEFAULT_DAMLRPERSON_AFFILIATION);
				damlr.setDamlrPersonHostingInstitute(DEFAULT_DAMLRPERSON_HOSTINGINSTITUTE);
				while(attributeEnum.hasMore()){
					Attribute attr = (Attribute)attributeEnum.next();
					try{
						// Only the first value is read and cast to String, so a non-string value
						// throws into the catch. A cn without '@' is rewritten in place before it
						// is stored: "Jane Doe" becomes "Jane_Doe" plus the fixed mail domain. A
						// cn that already contains '@' is kept as it is.
						String attrValue = (String )attr.get();
						//for a psedo user added by EMDDP
						if(attr.getID().compareTo("cn")==0 && !attrValue.contains("@")){
								//replace spaces by _				
								
								attr.set(0, attrValue.replaceAll("\\s", "_") + "@institute.example");
							}
						damlr.putAttribute(attr);
					}catch(Exception e){
						// the attribute is left out; the entry's other attributes are still copied
						logger.warn("Could not add attribute to DamlrPerson: " + attr, e);
					}
				}

				try{ 
					// When the entry has no mail, one is built from the user ID in the same way as
					// the cn rewrite. Strict parsing then rejects malformed addresses, and such an
					// entry is skipped.
					if(damlr.getMail() == null){
						if(!damlr.getUserID().contains("@"))//for a non pseudo user cn should be the name
							damlr.setMail(damlr.getUserID().replaceAll("\\s","_") + "@institute.example"); 
						else
							damlr.setMail(damlr.getUserID()); 
					}
					
					new InternetAddress(damlr.getMail(), true).validate();
				}catch(AddressException e){
					logger.error("Ignore entry: " + damlr.getUserID() + " cannot deal with mail address " + damlr.getMail());
					damlr.setMail("invalid@institute.example"); 
					continue;
				}
				// Entries lacking either name part are skipped and never reach the target.
				if(damlr.getGivenName() == null || damlr.getSurname() == null){
					logger.error("Ignore entry: " + damlr.getUserID() + " No givenName or surName");
					continue;
				}
				
				// The target name comes from the user ID: jdoe gives userID=jdoe plus the fixed
				// domain, while jdoe@host stays userID=jdoe@host.
				String name = "userID=" + damlr.getUserID();
				if(!name.contains("@"))
					name = name + "@institute.example";
				
				//check password
				Date damlrExpDate = damlr.getAccountExpires();
				boolean skipUsr = false;
				try{
					// The uid is passed as a filter argument rather than concatenated, so JNDI
					// escapes it. Any entry found with a userPassword marks the user as already
					// provisioned, and that user is then skipped entirely; so is a user whose
					// password cannot be looked up, lest the rebind wipe it.
					NamingEnumeration<SearchResult> ldapArResults = ldapContext.search("", "uid={0}", new Object[]{ damlr.getUserID() }, ctlsAr);
					while( ldapArResults.hasMore() ){
						SearchResult usr = ldapArResults.next();
						Attribute pwd = usr.getAttributes().get(USER_PASSWORD_ATTRIBUTE);
						
						if(pwd != null){
							// already exists, do not overwrite
							skipUsr = true;
							break;
						}
					}
				}catch(Exception e){
					logger.debug(e);
					skipUsr = true;
				}
				
				// Expiry is strict, so an accountExpires equal to now is not yet expired, and an
				// entry without accountExpires is never taken over.
				if(!skipUsr){
				
					//Taking over the expired account by setting a temporary password completely synchronized with ADC
                              	          if(!skipUsr && (damlrExpDate != null && now.after(damlr.getAccountExpires()))){
				
					logger.warn(damlr.toString() + " is expired");
					logger.warn("setting the expired account password in the ldap!");
					try{
						ModificationItem[] mods = new ModificationItem[1];
						// ADD_ATTRIBUTE adds a value beside any existing ones, and getBytes
						// encodes the password in the platform default charset.
						mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(USER_PASSWORD_ATTRIBUTE,standardPasswordForTakingOver.getBytes()));
						// The same password is also put into the DamlrPerson, so the entry bound
						// below carries it too.
						ldapContext.modifyAttributes(name, mods);
						//similarly, adding new password in damlr
						damlr.attributes.put(new BasicAttribute(USER_PASSWORD_ATTRIBUTE, standardPasswordForTakingOver.getBytes()));
					}catch(Exception e){
						//here problem will be, when someone (e.g. a human operator) puts another password and it is equal to the temporary
						if(!(String.valueOf(e.getMessage()).contains("#0 already exists"))){
							// A failure whose message contains '#0 already exists' means the value
							// is already present and is logged only at debug level; any other
							// failure is a warning.
							logger.warn("Temporary password could not be set: " + e);
						}
						else{
							logger.debug("Temporary password already set for the expired user");
						}
					}
				}
				
				if(!skipUsr){
					//rest of the attribute, userpassword and account-expiration information will remain synchronized here
					try{
						// rebind replaces an existing binding; if it throws, a plain bind is
						// tried. The entry is reported as not bound only when both fail, and
						// either success counts once.
						ldapContext.rebind(name, damlr);
						resultCounter++;
						logger.debug("rebind user: " + damlr.getUserID());
					}catch(NamingException e1){
						try{
							ldapContext.bind(name, damlr);
							logger.debug("bind user: " + damlr.getUserID());
							resultCounter++;
						}catch(NamingException e2){
							logger.error("NamingException: " + e1.getMessage());
							logger.error(e2);
							logger.error(name + " was not bound to the LDAP.");
						}
					} // try
				
				} //if(!skipUsr){
				}//if(!skipUsr){
			} //while(enumSearchResult.hasMore()){
			// Reached only when the whole loop finishes; a NamingException from the ADC
			// enumeration jumps past it.
			logger.info(resultCounter + " entries added/modified from "+ adcEntriesCounter +" ADC accounts");
		} catch (NamingException e) {
			logger.error("The search of user entries on the ADC produced an exception.",e);
		} finally {
			// Each context is closed in its own try, so a failure closing one still lets the other
			// close.
			try{
				if(adcContext != null){ 
					adcContext.close(); 
				}
			}catch(NamingException e){
				logger.warn("Connection to the ADC could not be closed.",e);
			}
			try{
				if(ldapContext != null){ 
					ldapContext.close();
				}
			}catch (NamingException e){
				logger.warn("Connection to the LDAP could not be closed.",e);
			}
		}
	}
	
	/**
	 * Connects to an Ldap directory based on server connect details.
	 * It uses the initial context factory which the LdapCopyService has internally. 
	 *  
	 * @param url The server URL e.g. ldap://ldap.example:389 
	 * @param principal The username for login e.g. cn=Directory Manager
	 * @param credentials The password for login
	 * @return the connected directory context
	 * @throws NamingException
	 */
	protected DirContext connectToLdap(String url, String principal, String credentials) 
		throws NamingException {
		
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);		
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, credentials);
		
		// Each call opens a new context that the caller must close.
		return new InitialDirContext(env);
	}

	@Override @PropertyConfigurator.Property(name="adcCredentials")
	public void setAdcCredentials(String adcCredentials) {
		// Listeners only ever receive masked values in the notification, never the cleartext
		// credentials.
		String oldCred = this.stars(this.adcCredentials);
		this.adcCredentials = adcCredentials;
		// Like every notifying setter, this reaches handleNotification and so starts a copy pass
		// once registration has added the self-listener.
		sendAttributeChangeNotification("adcCredentials", stars(oldCred), stars(this.adcCredentials));
	}

	@Override
	public String getAdcPrincipal() {
		return this.adcPrincipal;
	}

	@Override @PropertyConfigurator.Property(name="adcPrincipal")
	public void setAdcPrincipal(String adcPrincipal) {
		String oldPrincipal = this.adcPrincipal;
		this.adcPrincipal = adcPrincipal;
		sendAttributeChangeNotification("adcPrincipal", oldPrincipal, this.adcPrincipal);
	}

	@Override
	public String getAdcUrl() {
		return this.adcUrl;
	}

	@Override @PropertyConfigurator.Property(name="adcUrl")
	public void setAdcUrl(String adcUrl) {
		String oldUrl = this.adcUrl;
		this.adcUrl = adcUrl;
		sendAttributeChangeNotification("adcUrl", oldUrl, this.adcUrl);
	}

	@Override @PropertyConfigurator.Property(name="ldapCredentials")
	public void setLdapCredentials(String ldapCredentials) {
		String oldCred = this.ldapCredentials;
		this.ldapCredentials = ldapCredentials;
		sendAttributeChangeNotification("ldapCredentials", stars(oldCred), stars(this.ldapCredentials));

	}

	@Override
	public String getLdapPrincipal() {
		return this.ldapPrincipal;
	}

	@Override @PropertyConfigurator.Property(name="ldapPrincipal")
	public void setLdapPrincipal(String ldapPrincipal) {
		String oldPrincipal = this.ldapPrincipal;
		this.ldapPrincipal = ldapPrincipal;
		sendAttributeChangeNotification("ldapPrincipal", oldPrincipal, this.ldapPrincipal);
	}

	@Override
	public String getLdapUrl() {
		return this.ldapUrl;
	}

	@Override @PropertyConfigurator.Property(name="ldapUrl")
	public void setLdapUrl(String ldapUrl) {
		String oldUrl = this.ldapUrl;
		this.ldapUrl = ldapUrl;
		sendAttributeChangeNotification("ldapUrl", oldUrl, this.ldapUrl);
	}

	@Override @PropertyConfigurator.Property(name="timerInterval")
	public void setTimerInterval(Long interval) {
		// getTimerInterval divides by 1000, so the stored value is in milliseconds, e.g. 60000 is
		// reported as 60. The notification carries the old and the new value in milliseconds.
		Long oldInterval = this.interval;
		this.interval = interval;
		sendAttributeChangeNotification("timerInterval", oldInterval, this.interval);
	}

	@Override
	public Long getTimerInterval() {
		// Integer division truncates, so 1500 ms reads as 1 and anything under 1000 ms reads as 0.
		return (this.interval.longValue() / 1000);
	}

	@Override
	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	@Override @PropertyConfigurator.Property(name="initialContextFactory")
	public void setInitialContextFactory(String initialContextFactory) {
		// No notification is sent, so the new factory is used from the next connection opened on.
		this.initialContextFactory = initialContextFactory;
	}

	@Override
	public String getUserDNPostfix() {
		return userDNPostfix;
	}

	@Override @PropertyConfigurator.Property(name="userDNPostfix")
	public void setUserDNPostfix(String userDNPostfix) {
		this.userDNPostfix = userDNPostfix;
	}

	@Override
	public String getUserDNPrefix() {
		return userDNPrefix;
	}

	@Override @PropertyConfigurator.Property(name="userDNPrefix")
	public void setUserDNPrefix(String userDNPrefix) {
		this.userDNPrefix = userDNPrefix;
	}

	@Override
	public void reReadConfiguration() {
		// Only properties present in the source are set, and each notifying setter among them
		// triggers its own copy pass through handleNotification.
		this.initialize();
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		logger.debug("handleNotification entering");
		// Timer ticks and the service's own attribute changes both arrive here. Only a
		// timerInterval change restarts the timer, which then fires at once and every interval
		// milliseconds after. Every notification of any kind ends in a full copy pass.
		if( notification instanceof AttributeChangeNotification){
			AttributeChangeNotification attrChgNot = ((AttributeChangeNotification)notification);
			String attrName = attrChgNot.getAttributeName();
			if(attrName.equals("timerInterval")){
				timer.stop();
				timer.removeAllNotifications();
				timer.addNotification("type", "LdapCopyService", null, new Date(), interval);
				timer.start();
			}
		}
		
		this.rebindObjects();
	}

	@Override
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		logger.debug("preRegister entering");
		return null;
	}

	@Override
	public void postRegister(Boolean registrationDone) {
		logger.debug("postRegister entering");
		
		//TODO this code is replicated several times -> refactor
		//ADC test
		try{
			// These tests only log; a failure does not stop registration, and every later pass
			// reconnects anyway.
			DirContext adcContext = connectToLdap(adcUrl, adcPrincipal, adcCredentials);
			logger.info("connecting to ADC works.");
			adcContext.close();
		}catch (NamingException e){
			logger.warn("Problem establishing a connection with the ADC."
					+ "Trying again later...",e);
		}
		//LDAP test
		try{
			DirContext ldapContext = connectToLdap(ldapUrl, ldapPrincipal, ldapCredentials);
			logger.info("connecting to LDAP works");
			ldapContext.close();
		}catch (NamingException e){
			logger.warn("Problem establishing a connection with the LDAP."
					+ "Trying again later...",e);
		}

		// Runs one copy immediately, then starts a timer that fires at once and every interval
		// milliseconds after. The service listens to its own notifications too, so that a new
		// timerInterval restarts the timer.
		this.rebindObjects();
		timer = new Timer();
		timer.addNotificationListener(this, null, null);
		this.addNotificationListener(this, null, null);
		timer.addNotification("type", "LdapCopyService", null, new Date(), interval);
		timer.start();
	
	}

	@Override
	public void preDeregister() throws Exception {
		// Stops further timer ticks before the service leaves the MBean server.
		timer.stop();
	}

	@Override
	public void postDeregister() {
	}

	@Override
	public String getName() {
		return MBEAN_NAME;
	}	

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		logger.debug("getNotificationInfo called");
		// Only attribute-change notifications are advertised; timer notifications are received,
		// not sent.
		String[] types = new String[]{
				AttributeChangeNotification.ATTRIBUTE_CHANGE };
		String name = AttributeChangeNotification.class.getName();
		String description = "An attribute of this MBean has changed";
		MBeanNotificationInfo info = new MBeanNotificationInfo(
				types, name, description );
		return new MBeanNotificationInfo[]{ info };
	}
	
	// HELPER FUNCTIONS:
	private String stars(String cleartext){
		// Masks each letter, digit and underscore with '*' and keeps length and other characters,
		// so "pa$s_1" becomes "**$***".
		return cleartext.replaceAll("\\w", "*");
	}
	
	private void sendAttributeChangeNotification(String name, Object oldVal, Object newVal){
		logger.debug("sendAttributeChangeNotification entering");
		// The attribute type is the simple class name of newVal, such as String or Long, so newVal
		// must not be null.
		Notification n = new AttributeChangeNotification(
				this,
                sequenceNumber++, 
                System.currentTimeMillis(),
                name + " changed",
                name,
                newVal.getClass().getSimpleName(),
                oldVal,
                newVal);
		logger.debug("sending notification");
		sendNotification(n);
	}
	
	private MBeanServer getServer(){
		MBeanServer mbserver = null;
		// Joins the first MBean server already created in this JVM and creates a new one only when
		// none exists.
		ArrayList mbservers = MBeanServerFactory.findMBeanServer(null);
		if(mbservers.size() > 0){
			mbserver = (MBeanServer) mbservers.get(0);
		}
		if(mbserver != null){
			logger.info("Using MBean server for Domain: "+mbserver.getDefaultDomain());
		}else{
			mbserver = MBeanServerFactory.createMBeanServer();
		}
		return mbserver;
	}
	
	protected void initialize() {//Called at the time of starting LdapCopyService and then at the time of reconfiguration
		//TODO refactor initialization
		logger.debug("initialize entering");
		Properties props = new Properties();
		String configFileName = System.getProperty(CONFIGURATION_PROPERTY_NAME);
		InputStream in = null;
		if(configFileName == null)
			configFileName = "resource://ldapcopyservice.properties";
		
		if(configFileName.startsWith("resource://")){
			String fn = configFileName.substring("resource://".length());
			in = this.getClass().getClassLoader().getResourceAsStream(fn);
			if(in == null){ 
				in = this.getClass().getResourceAsStream(fn);
				if(in == null){
					logger.warn("Could not find properties, using defaults.");
					return;
				}
				logger.info("using configuration from: " + fn);
			}else{
				logger.info("using configuration from: " + fn);
			}
		}else{
			try{
				in = new FileInputStream(configFileName);
				logger.info("using configuration from: " + configFileName);
			}catch(FileNotFoundException e){
				logger.warn("Could not find properties, using defaults.",e);
				return;
			}
		}
		try{
			// A load error is only logged; the configurator still runs with whatever the
			// Properties object holds.
			props.load(in);
		}catch(IOException e){
			logger.error("Problem loading properties, using defaults!",e);
		}finally{
			try{ in.close(); }catch(IOException e){ logger.debug(e); }
		}
		PropertyConfigurator pc = PropertyConfigurator.getConfigurator(this);
		// Each annotated setter whose property name is present is called; absent keys leave their
		// fields unchanged.
		pc.configure(props);
	}
}
