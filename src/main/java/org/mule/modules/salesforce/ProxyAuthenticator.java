/*
 * Supplies the configured user name and password to the JDK authentication callback, but only when
 * a proxy is the requestor.
 */
package org.mule.modules.salesforce;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests with the configured credentials, and no others.
 */
public class ProxyAuthenticator extends Authenticator {

  private final String username;
  private final String password;

  public ProxyAuthenticator(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Any other requestor, such as a target server, gets null and so no credentials.
    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(username, password.toCharArray()) : null;
  }
}
