/*
 * Stand-in for the password encryption interface of the maker's
 * authentication library, which is not served.
 */
package nl.zendatix.lat.auth.authentication;

public interface EncryptionService {

    String encrypt(String plaintext);
}
