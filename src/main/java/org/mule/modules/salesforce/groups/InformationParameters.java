package org.mule.modules.salesforce.groups;

import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * A single required parameter: the sObject type. It is marked as the metadata key so that types
 * are resolved from it.
 */
public class InformationParameters {

  /**
   * The sObject from the list of objects supported by the Salesforce account in use.
   */
  @Parameter
  @DisplayName("sObject Type")
  @MetadataKeyId
  private String type;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
