/*
 * Carries the sObject to process as a map from field names to values. It is supplied as message
 * content and typed through SObjectMetadataCategoryResolver.
 */
package org.mule.modules.salesforce.groups;

import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

public class SObjectFieldMappingParameters {

  /** The sObject to be processed */
  @Parameter
  @DisplayName("sObject")
  @Content
  @TypeResolver(SObjectMetadataCategoryResolver.class)
  private Map<String, Object> object;

  /**
   * Returns the stored map itself, so changes made by the caller are visible through this group.
   */
  public Map<String, Object> getObject() {
    return object;
  }

  public void setObjects(Map<String, Object> object) {
    this.object = object;
  }
}
