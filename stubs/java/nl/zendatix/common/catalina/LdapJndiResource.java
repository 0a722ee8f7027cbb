/*
 * Stand-in for the LDAP JNDI resource bean of the maker's servlet container
 * library, which is not served: a plain bean that the container's bean
 * factory fills from the resource's attributes.
 */
package nl.zendatix.common.catalina;

public class LdapJndiResource {

    private String url;
    private String principal;
    private String password;
    private String contextFactory;
    private String userPrefix;
    private String userSuffix;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getPrincipal() { return principal; }
    public void setPrincipal(String principal) { this.principal = principal; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getContextFactory() { return contextFactory; }
    public void setContextFactory(String contextFactory) { this.contextFactory = contextFactory; }
    public String getUserPrefix() { return userPrefix; }
    public void setUserPrefix(String userPrefix) { this.userPrefix = userPrefix; }
    public String getUserSuffix() { return userSuffix; }
    public void setUserSuffix(String userSuffix) { this.userSuffix = userSuffix; }

    public String toString() {
        return "LdapJndiResource[" + url + ", " + principal + "]";
    }
}
