/*
 * Plain data holder for one archive account: eleven public string fields with no checks, set and
 * read directly by callers, plus a toString for logging.
 */
package lana.auth;

/**
 * A very simple class to represent attributes of user stored
 * in the Archive.
 */
public class ArchiveUser {
    public String username;
    public String mail;
    public String organizationName;
    public String damlrPersonHostingInstitute;
    public String eduPersonAffiliation;
    public String damlrPersonAffiliation;
    public String givenName;
    public String surName;
    public String displayName;
    public String pw;
    public String damlrPersonHostingService;

    public String toString () {
	// Prints nine of the fields; pw and damlrPersonHostingService are left out of the text.
	return "[ username: " + username +
	    ", givenName: " + givenName +
	    ", surName: " + surName +
	    ", displayName: " + displayName +
	    ", eduPersonAffiliation: " + eduPersonAffiliation +
	    ", damlrPersonAffiliation: " + damlrPersonAffiliation +
	    ", mail: " + mail +
	    ", damlrPersonHostingInstitute: " +damlrPersonHostingInstitute+
	    ", organizationName: " +organizationName+
	    " ] ";
    }
}
