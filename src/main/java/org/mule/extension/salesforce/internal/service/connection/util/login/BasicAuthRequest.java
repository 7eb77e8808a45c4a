/*
 * A mutable holder with no checks of its own: the login service sends each value set here as-is,
 * and posts the form to the URL.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

/**
 * The OAuth username-password login request: the token endpoint URL, the connected app and the user's credentials.
 */
public class BasicAuthRequest {

  /**
   * Every field starts null until its setter is called.
   */
  private String url;
  private String clientId;
  private String clientSecret;
  private String username;
  private String password;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
