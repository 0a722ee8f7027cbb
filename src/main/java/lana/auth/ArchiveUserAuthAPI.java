/*
 * Contract for authenticating archive users and for reading, searching and changing their stored
 * records, with ArchiveUser as the record type; failures are reported through the declared checked
 * exceptions.
 */
package lana.auth;

import java.util.Set;

import org.apache.log4j.Logger;

public interface ArchiveUserAuthAPI {

    // initialization
    public void setLogger(Logger logger);

    // authentication
    public void authenticate (String username, String pw)
	throws AuthenticationException;

    /**
     * Overload that takes a whole record rather than a user name.
     */
    public void authenticate (ArchiveUser eu, String pw)
	throws AuthenticationException;

    // access info
    public ArchiveUser get (String username)
	throws AccessException;

    /**
     * Raw Set types, so this contract does not fix the element types.
     */
    public Set getAll ()
	throws AccessException;

    public Set lookup (String attributeName, String regex)
	throws AccessException;
    public String getWildcard ();
    public String wildcard (String s, Integer quality);

    // modify info
    public void save(ArchiveUser eu, String pw)
	throws AccessException;

    public void save(ArchiveUser eu)
	throws AccessException;

    public void updatePassword (String username, String pw)
	throws AccessException;

    public void delete (String username)
	throws AccessException;

}
