/*
 * Adds one field to the type being built as a list of strings when enrich is called.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

/**
 * Adds the field as a list of strings.
 */
public class ListMetadataEnricher implements MetadataEnricher {

  /**
   * Set once; enrich can run any number of times on the same field and manager.
   */
  private final FieldDTO field;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;

  public ListMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    this.field = field;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  @Override
  public void enrich() {
    dynamicObjectBuilderManager.addAsList(field);
  }
}
