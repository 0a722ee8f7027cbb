/*
 * Stand-in for the crypt(3) helper of the maker's authentication library,
 * which is not served: traditional DES crypt, handed on to commons-codec.
 */
package nl.zendatix.latimpl.auth.authentication;

public class UnixCrypt {

    /** Crypts with a random salt. */
    public static String crypt(String original) {
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original);
    }

    /** Crypts with the given two-character salt. */
    public static String crypt(String salt, String original) {
        return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
    }
}
