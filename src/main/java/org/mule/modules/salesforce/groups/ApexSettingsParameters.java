package org.mule.modules.salesforce.groups;

import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Parameter group choosing which Apex class metadata to fetch. Both flags default to false.
 * apexClassNames has no default, so it is null when not configured, and callers must handle that.
 */
public class ApexSettingsParameters {

  /**
   * If true, metadata for all Apex SOAP classes will be fetched.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Fetch All Apex SOAP Metadata")
  private boolean fetchAllApexSoapMetadata;

  /**
   * If true, metadata for all Apex REST classes will be fetched.
   */
  @Parameter
  @Optional(defaultValue = "false")
  @DisplayName("Fetch All Apex REST Metadata")
  private boolean fetchAllApexRestMetadata;

  /**
   * Names of the Apex classes whose metadata is requested.
   */
  @Parameter
  @Optional
  private List<String> apexClassNames;

  public boolean isFetchAllApexSoapMetadata() {
    return fetchAllApexSoapMetadata;
  }

  public void setFetchAllApexSoapMetadata(boolean fetchAllApexSoapMetadata) {
    this.fetchAllApexSoapMetadata = fetchAllApexSoapMetadata;
  }

  public boolean isFetchAllApexRestMetadata() {
    return fetchAllApexRestMetadata;
  }

  public void setFetchAllApexRestMetadata(boolean fetchAllApexRestMetadata) {
    this.fetchAllApexRestMetadata = fetchAllApexRestMetadata;
  }

  /**
   * Returns null, not an empty list, when the parameter was not set.
   */
  public List<String> getApexClassNames() {
    return apexClassNames;
  }

  public void setApexClassNames(List<String> apexClassNames) {
    this.apexClassNames = apexClassNames;
  }
}
