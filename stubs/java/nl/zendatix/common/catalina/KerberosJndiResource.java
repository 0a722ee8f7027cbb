/*
 * Stand-in for the Kerberos JNDI resource bean of the maker's servlet
 * container library, which is not served: a plain bean that the container's
 * bean factory fills from the resource's attributes.
 */
package nl.zendatix.common.catalina;

public class KerberosJndiResource {

    private String kdc;
    private String realm;

    public String getKdc() { return kdc; }
    public void setKdc(String kdc) { this.kdc = kdc; }
    public String getRealm() { return realm; }
    public void setRealm(String realm) { this.realm = realm; }

    public String toString() {
        return "KerberosJndiResource[" + kdc + ", " + realm + "]";
    }
}
