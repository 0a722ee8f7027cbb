/*
 * Declares the operations JMX exposes for the copy service: URLs, principals and the timer
 * interval can be read and set, credentials can only be set, and reReadConfiguration reloads the
 * settings.
 */
package org.lorsavo.ldap;

public interface LdapCopyServiceMBean {
	public void reReadConfiguration();
	public void setAdcCredentials(String credentials);
	public String getAdcPrincipal();
	public void setAdcPrincipal(String principal);
	public String getAdcUrl();
	public void setAdcUrl(String url);
	public void setLdapCredentials(String credentials);
	public String getLdapPrincipal();
	public void setLdapPrincipal(String principal);
	public String getLdapUrl();
	public void setLdapUrl(String url);
	public void setTimerInterval(Long interval);
	public Long getTimerInterval();
	public void setInitialContextFactory(String initialContextFactory);
	public String getInitialContextFactory();
	public String getUserDNPostfix();
	public void setUserDNPostfix(String userDNPostfix);
	public String getUserDNPrefix();
	public void setUserDNPrefix(String userDNPrefix);
}
