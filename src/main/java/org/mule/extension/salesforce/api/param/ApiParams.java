/*
 * Holds the optional Salesforce API version parameter. It is a Double that defaults to 39.0 when
 * the user leaves it unset.
 */
package org.mule.extension.salesforce.api.param;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public class ApiParams {

  /** The Salesforce API version to use */
  @Parameter
  @Optional(defaultValue = "39.0")
  private Double apiVersion;

  public Double getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(Double apiVersion) {
    this.apiVersion = apiVersion;
  }
}
