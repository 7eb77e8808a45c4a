/*
 * Builds the enricher factory for output types, where a reference field is added as a plain
 * string.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;

/**
 * Output shape: a reference is its id only.
 */
public class OutputMetadataEnricherFactoryCreator {

  /**
   * Nothing from the service is kept.
   */
  public OutputMetadataEnricherFactoryCreator(MetadataAPIService metadataService) {}

  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager manager, String sObjectType,
                                                               int depth) {
    // A reference therefore ends up the same as the default case.
    return new MetadataEnricherFactory(manager, field -> () -> manager.addAsString(field));
  }
}
