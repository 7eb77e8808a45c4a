package org.mule.extension.salesforce.internal.service.connection.util.login;

/**
 * What a successful login grants: the access token and the instance it is valid on.
 */
public class AuthenticationContext {

  private final String accessToken;
  private final String instanceUrl;

  public AuthenticationContext(String accessToken, String instanceUrl) {
    this.accessToken = accessToken;
    this.instanceUrl = instanceUrl;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getInstanceUrl() {
    return instanceUrl;
  }
}
