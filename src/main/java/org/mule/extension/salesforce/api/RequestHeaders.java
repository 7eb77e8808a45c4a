package org.mule.extension.salesforce.api;

import java.util.Map;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Optional headers of a request, by name; the core operations read "clearNullFields" from them.
 */
public class RequestHeaders {

  @Parameter
  @Optional
  private Map<String, Object> headers;

  public Map<String, Object> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, Object> headers) {
    this.headers = headers;
  }
}
