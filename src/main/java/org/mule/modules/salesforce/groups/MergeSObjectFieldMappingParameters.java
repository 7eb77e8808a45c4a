/*
 * Holds the master record of a merge as a map from field names to values. The map arrives as
 * message content, and its metadata is resolved by SObjectMetadataCategoryResolver.
 */
package org.mule.modules.salesforce.groups;

import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

public class MergeSObjectFieldMappingParameters {

  /** The master record of the merge */
  @Parameter
  @DisplayName("Master Record")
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
