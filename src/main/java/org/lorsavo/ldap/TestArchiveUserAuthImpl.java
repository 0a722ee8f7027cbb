package org.lorsavo.ldap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import junit.framework.JUnit4TestAdapter;

import lana.auth.AccessException;
import lana.auth.ArchiveUser;
import lana.auth.ArchiveUserAuthAPI;
import lana.auth.AuthenticationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.mortbay.jetty.security.UnixCrypt;

/**
 * test class to test  {@link ArchiveUserAuthImpl}.
 */
public class TestArchiveUserAuthImpl {
	
    /**
     * define logger.
     */
	Log logger = LogFactory.getLog(TestArchiveUserAuthImpl.class);
	
	  /**
	    * ldap(c) implementation (impl) of platform api (api) for reading
	    * and writing user account information
	    */
	  private static ArchiveUserAuthAPI mAuthApi;

	  /**
	    * junit 3 style suite wrapping this JUnit4 test class
	    */
	  public static junit.framework.Test suite( )
	  {
	      // Wraps the JUnit 4 annotated methods so runners that only understand JUnit 3 suites can
	      // still execute them.
	      return new JUnit4TestAdapter(TestArchiveUserAuthImpl.class);
	  }
	  
	  /**
	   * printSysProps returns at once unless this flag is true; testSysProps sets it only for its
	   * own call and then restores it.
	   */
	  private static boolean mPrintSysProps = false;
	  /**
	   * the username to use for the automated test at hand
	   */
	  private static String mUID;
	  /**
	   * the password to use for the automated test at hand
	   */
	  private static String mPW;
	  
	/**
	 * Runs once before any test; mAuthApi is static, so every test method shares this single
	 * configured instance.
	 */
	@BeforeClass
	public static void setUp(){
		ArchiveUserAuthImpl api = new ArchiveUserAuthImpl();
		api.setLdapUrl("ldap://ldap.example:389/dc=example");
		api.setLdapPrincipal("cn=Administrator,dc=example");
		api.setLdapCredentials("<ldap-password>");
		mAuthApi = api;	    
	}
	
	/**
	 * returns a random string of the given length built from ascii letters
     */
	private String getRandom(int length){
	    //init
	    char[] base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	    // The alphabet has 52 letters, so nextInt(max) yields an index from 0 to 51 and each
	    // letter is equally likely.
	    int max = base.length;
	    java.util.Random rand = new java.util.Random();
	    StringBuffer result = new StringBuffer();

	    //fill random chars
	    for(int ii = 0; ii < length; ii++)
	    {
	      result.append(base[rand.nextInt(max)]);
	    }

	    return result.toString();
	}
	
	/**
	 * create valid login credentials
	 */
    private void initCreds(){
    	// Only fields still null are filled, and they are static, so the uid and password created
    	// here persist for the later tests in the same run.
    	if(mUID == null)
    		mUID = "jUnitTEST@"+ getRandom(10) + ".test";
    	if(mPW == null)
    		mPW  = getRandom(6);
    }
	
	/**
	 * Dumps all system properties at debug level, framed by an optional message; does nothing
	 * unless mPrintSysProps is set.
	 */
	private void printSysProps(String msg) {
	    if(!mPrintSysProps) return;
	    Properties sysProps = System.getProperties();
	    if(msg != null) logger.debug(msg);
	    if(sysProps != null && !sysProps.isEmpty()){
	      StringWriter sw = new StringWriter();
	      PrintWriter out = new PrintWriter(sw,true);
	      // The PrintWriter autoflushes, so sw holds the full listing by the time toString is
	      // called.
	      sysProps.list(out);
	      String props = sw.toString();
	      logger.debug(props);
	      try{ sw.close(); out.close(); }
	      catch(IOException ioE) {
	    	  logger.warn("failed to close resouce: "+ ioE.getMessage() );
	      }
	      return;
	    }
	    logger.debug("no system properties found");
	}
	
	  /**
	    * uses configured (authentication) mAuthApi to authenticate given crredentials (user-name and password) and verify the result comes
	    * out as expected by the third parameter
	    * @param uid string identifying a user profile on the ldap backend mAuthApi is connected to
	    * @param pw the plain text password to match against the given uid
	    * @param succeed boolean value indicating if the call should succeed or not
	    */
	  private void auth(String uid, String pw, boolean succeed){
	    // Passes only if authenticate throws AuthenticationException exactly when succeed is
	    // false. Assert.fail throws an AssertionError, which this catch does not intercept, and
	    // other exceptions propagate to the caller.
	    try {
	      mAuthApi.authenticate(uid, pw);
	      if(!succeed) Assert.fail("AuthenticationException expected on invalid authentication of uid "+ uid);
	      logger.info("correctly authenticated uid "+ uid);
	    } catch(AuthenticationException aE){
	  	if(succeed) Assert.fail("authenctication failed for uid "+ uid);
	      logger.info("correctly failed to authenticate uid "+ uid);
	    }
	  }

	  /**
	   * test mAuthApi.wildcard()
	   */
	  @org.junit.Test @org.junit.Ignore public void testWildcard(){
		  logger.info("testing wildcard ldap");
		  
		  String target = "myTestUid";
		  String result = null;
		  // Expected rule: null appends '*'; 0 or any negative value prefixes it; k inserts it
		  // after the first k characters; k at or beyond the length (9 here) appends it. For
		  // example, 5 gives "myTes*tUid".
		  result =  mAuthApi.wildcard(target, null);
		  Assert.assertEquals(result,"myTestUid*");		  
		  result =  mAuthApi.wildcard(target, 0);
		  Assert.assertEquals(result, "*myTestUid");
		  result =  mAuthApi.wildcard(target, -1234);
		  Assert.assertEquals(result, "*myTestUid");
		  result =  mAuthApi.wildcard(target, 1);
		  Assert.assertEquals(result, "m*yTestUid");
		  result =  mAuthApi.wildcard(target, 2);
		  Assert.assertEquals(result, "my*TestUid");
		  result =  mAuthApi.wildcard(target, 5);
		  Assert.assertEquals(result, "myTes*tUid");
		  result =  mAuthApi.wildcard(target, 8);
		  Assert.assertEquals(result, "myTestUi*d");
		  result =  mAuthApi.wildcard(target, 9);
		  Assert.assertEquals(result, "myTestUid*");
		  result =  mAuthApi.wildcard(target, 10);
		  Assert.assertEquals(result, "myTestUid*");
		  result =  mAuthApi.wildcard(target, 125);
		  Assert.assertEquals(result, "myTestUid*");
	  }
	  
	  @org.junit.Test @org.junit.Ignore public void testSysProps(){
		  // Restores the previous flag value so later tests keep their normal logging.
		  boolean backup = mPrintSysProps;
		  mPrintSysProps = true;
		  printSysProps("test printing system properties:");
		  mPrintSysProps = backup;
	  }
	  
	  /**
	   * test the authentication procedure.
	   */
	  @org.junit.Test  public void testAuthentiate(){
	    
	    logger.info("testing valid authentications");
	      
	    printSysProps("BEFORE test...");
	      
	    // Each account is tried with both its qualified and its bare id, and with a wrong
	    // password, to pin down which id forms the backend accepts.
	    auth("alice@org.example", "<password-1>", true);
	    auth("alice", "<password-1>", false);
	    auth("alice@org.example", "invalid", false);
	    auth("bob", "<password-2>", true);
	    auth("bob@org.example", "<password-2>", true);
	    auth("carol@org.example", "invalid", false);
	    auth("carol", "invalid", false);
	    // A uid made of filter-special characters must fail as a normal authentication failure
	    // rather than through some other exception.
	    auth("InVaLiDuId+34*2$%", "any", false);
	    
	    printSysProps("AFTER test...");
	  }
	  
	  /**
	   * test looking up users on the ldap by a prefix wildcard and by a search pattern
	   */
	  @org.junit.Test  public void testLookup() throws Exception {
		  logger.info("testing copy from ldap");
		  
		  // Turns "caro" into the prefix pattern "caro*", which is expected to match exactly one
		  // account.
		  String uid = mAuthApi.wildcard("caro" , null);
		  Set<ArchiveUser> result = mAuthApi.lookup("userId",uid);
		  Assert.assertNotNull(result);
		  Assert.assertEquals(result.size(), 1);
		  ArchiveUser found = result.iterator().next();
		  Assert.assertEquals("got invalid uid", "carol@org.example", found.username);
		  
		  //test by any '*e*'
		  uid = "*e*";
		  result = mAuthApi.lookup("userId", uid);
		  Assert.assertNotNull(result);
		  // The infix pattern must match more than three accounts, so the directory has to hold
		  // enough data.
		  Assert.assertTrue(result.size() > 3);
		  
		  uid = "alice@org*";
		  result = mAuthApi.lookup("userId", uid );
		  Assert.assertNotNull(result);
		  found = result.iterator().next();		  
		  // Accounts hosted on this ldap are expected to expose a stored password value.
		  Assert.assertNotNull("pw value exptected for ams/ldap hosted user: ",found.pw);
	  }
	  
	  @org.junit.Test public void testGetAll() throws Exception {
		 Set<ArchiveUser> result = mAuthApi.getAll();
		 Assert.assertNotNull(result);
		 // Assumes a populated directory with more than 500 accounts.
		 Assert.assertTrue(result.size() > 500);
	  }
	  
	  /**
	   * test API's save method for adding new data
	   */
	  @org.junit.Test public void testAddUser() throws Exception {
		  logger.info("Testing add new user ");
		  // testGet, testUpdateUser, testUpdatePassword and testDelete all read mUID and mPW; as
		  // JUnit does not run the methods in source order, each of them calls this test first
		  // while no account has been created yet.
		  initCreds();
		  ArchiveUser user = new ArchiveUser();
		  user.username = mUID;
		  user.damlrPersonHostingInstitute ="EXAMPLEINST";
		  user.givenName = "firstname";
		  user.surName = "testuser0";
		  user.mail = "jane.doe@org.example";
		  user.organizationName = "example institute";
		  user.damlrPersonAffiliation = "org.example affiliated";
		  
		  mAuthApi.save(user, mPW);
		  logger.info("authenticating freshly added user...");
		  auth(mUID, mPW, true);
	  }
  
	  /**
	   * test retrieving the user data associated with the test uid.
	   */
	  @org.junit.Test public void testGet( ) throws Exception {
		  logger.info("test get user from ldap");
		  if(mUID == null) testAddUser();
		  String  uid = mUID;
		  Assert.assertNotNull(uid);
		  ArchiveUser user = mAuthApi.get(uid);
		  Assert.assertNotNull(user);
		  Assert.assertEquals(user.username, uid);
		  logger.debug("found user " + user.toString());
		  // A password was stored for this account only if mPW is set, so user.pw is expected to
		  // follow mPW.
		  if(mPW != null) Assert.assertNotNull(user.pw);
		  else Assert.assertNull(user.pw);
	  }

	  /**
	   * update given user account's data
	   *
	   */
	  @org.junit.Test public void testUpdateUser( ) throws Exception {
		  logger.info("test updating user data");
		  if(mUID == null) testAddUser();
		  
		  String firstName = "updtGivenName_"+ getRandom(5);
		  String lastName  = "updtLastName_"+ getRandom(5);
		  String dispName = "updtDisplayName_"+ getRandom(5);
		  String email = "updt@email."+ getRandom(3);
		  String hostInst = "updtHostInst_"+ getRandom(5);
		  String orgName = "updtOrgName_"+ getRandom(5);
		  
		  ArchiveUser user = mAuthApi.get(mUID);
		  user.givenName = firstName;
		  user.surName = lastName;
		  user.displayName = dispName;
		  user.mail = email;
		  user.damlrPersonHostingInstitute = hostInst;
		  user.organizationName = orgName;
		  
		  mAuthApi.save(user);
		  user = mAuthApi.get(mUID);
		  Assert.assertEquals("field(given-name) not properly updated", firstName, user.givenName);
		  Assert.assertEquals("field(sur-name) not properly updated", lastName, user.surName);
		  Assert.assertEquals("field(display-name) not properly updated", dispName, user.displayName);
		  Assert.assertEquals("field(mail) not properly updated", email, user.mail);
		  Assert.assertEquals("field(damlrPersonHostingInstitute) not properly updated", hostInst, user.damlrPersonHostingInstitute);
		  Assert.assertEquals("field(organisation) not properly updated", orgName, user.organizationName);
	  }
	  
	  /**
	   * test explicit operation for updating passwords.
	   */
	  @org.junit.Test public void testUpdatePassword(  ) throws Exception {
		  logger.info("test modifying password...");		  
		  if(mUID == null) testAddUser();
		  logger.info("test clearing pw");
		  // Clearing the password must make any later authentication with a null password fail.
		  mPW = null;
		  mAuthApi.updatePassword(mUID, mPW);
		  auth(mUID, mPW, false);		  
		  logger.info("testing explicit updatePassword(..)");
		  mPW = getRandom(6);
		  mAuthApi.updatePassword(mUID, mPW);
		  auth(mUID, mPW, true);
		  //now try using save() functionality..
		  logger.info("try to update pw via save using mortbay crypt");
		  mPW = getRandom(6);
		  ArchiveUser user = mAuthApi.get(mUID);
		  // The "{CRYPT}" prefix marks the value as a crypt hash; "ab" is the two-character salt,
		  // and authentication must still accept the plain mPW.
		  user.pw = "{CRYPT}" +UnixCrypt.crypt(mPW, "ab");
		  mAuthApi.save(user);
		  auth(mUID, mPW, true);
		  user.pw = "{CRYPT}" +nl.zendatix.latimpl.auth.authentication.UnixCrypt.crypt("ab", mPW);
		  mAuthApi.save(user);
		  auth(mUID, mPW, true);
		  user.pw = "{CRYPT}" +nl.zendatix.latimpl.auth.authentication.UnixCrypt.crypt( mPW);
		  mAuthApi.save(user);
		  auth(mUID, mPW, true);
	  }
	  /**
	   * test deletion of accounts
	   */
	  @org.junit.Test public void testDelete(  ) throws Exception {
		  logger.info("test deleting account");
		  if(mUID == null) testAddUser();
		  
		 String  uid = mUID;		 
		 mAuthApi.delete(uid);
		 // a test run after this one creates a new account
		 mUID = null;
		 mPW = null;
	  }
	  
	
	  /**
	   * utility method to clean all locally managed accounts
	   */
	  @org.junit.Test @org.junit.Ignore public void cleanLDAP() throws AccessException{
		  // Splits accounts by whether they carry a non-empty password: with one, they count as
		  // ldap-managed; otherwise, ads-managed.
		  Set<ArchiveUser> all = mAuthApi.getAll();
		  Set<String> adsManaged  = new HashSet<String>();
		  Set<String> ldapManaged = new HashSet<String>();
		  
		  Iterator<ArchiveUser> iter = all.iterator();
		  ArchiveUser auser;
		  while (iter.hasNext()) {
			  auser = iter.next();
			  if(auser.pw != null && auser.pw.length() > 0){
				  ldapManaged.add(auser.username);
			  } else {
				  adsManaged.add(auser.username);
			  }
		  }
		  
			System.out.println("ads-managed: " + adsManaged.toString());
			System.out.println("ldap-managed: " + ldapManaged.toString());
			
			boolean delete = false;
			if(delete == false){
				return;
			}
			
			//now delete
			Set<String> ignore = new HashSet<String>();
			// Both the bare and the qualified form of each kept account are listed, because either
			// form may appear as a username.
			ignore.add("damlr");	ignore.add("damlr@org.example");
			ignore.add("dave");	ignore.add("dave@org.example");
			ignore.add("dave2");	ignore.add("dave2@org.example");
			ignore.add("alice");	ignore.add("alice@org.example");
			ignore.add("shibip");	ignore.add("shibip@org.example");
			
			Set<String> remTargets = new HashSet<String>();
			remTargets.addAll(adsManaged);
			remTargets.addAll(ldapManaged);
			Iterator<String> iter1 = remTargets.iterator();
			
			String uid;
			while(iter1.hasNext()){
				uid = iter1.next();
				// Accounts in the ignore set are skipped and never deleted.
				if (ignore.contains(uid)){
					continue;
				}
				logger.warn("deleting uid "+ uid);
				mAuthApi.delete(uid);
			}
	  }

		
	
}
