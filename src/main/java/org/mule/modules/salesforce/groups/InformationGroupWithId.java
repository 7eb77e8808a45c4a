package org.mule.modules.salesforce.groups;

import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;

/**
 * Pairs the sObject type with the external id field name. The type is the metadata key used to
 * resolve field types. Neither parameter is optional. Placement order 2 puts the external id field
 * after the type.
 */
public class InformationGroupWithId {

  /**
   * The sObject from the list of objects supported by the Salesforce account in use.
   */
  @Parameter
  @DisplayName("sObject Type")
  @MetadataKeyId
  private String type;

  /** The name of the external id field on the record */
  @Parameter
  @Placement(order = 2)
  String externalIdFieldName;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getExternalIdFieldName() {
    return externalIdFieldName;
  }

  public void setExternalIdFieldName(String externalIdFieldName) {
    this.externalIdFieldName = externalIdFieldName;
  }
}
