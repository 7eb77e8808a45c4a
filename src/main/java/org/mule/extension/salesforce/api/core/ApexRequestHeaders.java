package org.mule.extension.salesforce.api.core;

import java.util.Map;

/**
 * Headers and cookies sent with an Apex REST call; either may be null.
 */
public class ApexRequestHeaders {

  private Map<String, String> headers;
  private Map<String, String> cookies;

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public Map<String, String> getCookies() {
    return cookies;
  }

  public void setCookies(Map<String, String> cookies) {
    this.cookies = cookies;
  }
}
