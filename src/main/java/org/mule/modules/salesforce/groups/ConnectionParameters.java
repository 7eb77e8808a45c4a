/*
 * Groups the connection settings exposed as optional extension parameters: read and connect
 * timeouts that default to 0, the OAuth token endpoint, a flag that turns off session
 * invalidation, and the SOAP authorization URL. It also carries a session id and a service
 * endpoint that have no parameter annotation and are filled only through their setters.
 */
package org.mule.modules.salesforce.groups;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

public class ConnectionParameters {

  /** The timeout when waiting for responses to return */
  @Parameter
  @Optional(defaultValue = "0")
  private Integer readTimeout;

  /** The timeout when establishing the connection */
  @Parameter
  @Optional(defaultValue = "0")
  private Integer connectionTimeout;

  /** The Salesforce OAuth token endpoint. */
  @Parameter
  @Optional(defaultValue = "https://login.salesforce.com/services/oauth2/token")
  private String tokenEndpoint;

  /** Disables session invalidation */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Disable session invalidation")
  private boolean disableSessionInvalidation;

  /** The URL into the service. Default is https://login.salesforce.com/services/Soap/u/36.0 */
  @Parameter
  @Optional(defaultValue = "https://login.salesforce.com/services/Soap/u/36.0")
  @DisplayName("Authorization URL")
  public String url;

  private String sessionId;
  /**
   * Also outside the parameter model; it stays null until setServiceEndpoint assigns it.
   */
  private String serviceEndpoint;

  public Integer getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(Integer readTimeout) {
    this.readTimeout = readTimeout;
  }

  public Integer getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public String getTokenEndpoint() {
    return tokenEndpoint;
  }

  public void setTokenEndpoint(String tokenEndpoint) {
    this.tokenEndpoint = tokenEndpoint;
  }

  public boolean isDisableSessionInvalidation() {
    return disableSessionInvalidation;
  }

  public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
    this.disableSessionInvalidation = disableSessionInvalidation;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setServiceEndpoint(String serviceEndpoint) {
    this.serviceEndpoint = serviceEndpoint;
  }

  public String getServiceEndpoint() {
    return serviceEndpoint;
  }
}
