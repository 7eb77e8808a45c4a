package org.mule.modules.salesforce.groups;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class OAuthParameters {

  /**
   * The principal for the OAuth app
   */
  @Parameter
  private String principal;

  /** The keystore with the certificate for the App */
  @Parameter
  public String keyStore;

  /** The password for the Keystore */
  @Parameter
  public String storePassword;

  /** The OAuth consumer key */
  @Parameter
  public String consumerKey;

  public void setConsumerKey(String value) {
    this.consumerKey = value;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setKeyStore(String value) {
    this.keyStore = value;
  }

  public String getKeyStore() {
    return keyStore;
  }

  public void setStorePassword(String value) {
    this.storePassword = value;
  }

  public String getStorePassword() {
    return storePassword;
  }

  public void setPrincipal(String value) {
    this.principal = value;
  }

  public String getPrincipal() {
    return principal;
  }
}
