package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Input shape: a reference also gets, when custom, the relationship object through which it can be
 * set. The lookup's failure propagates unchecked.
 */
public class InputMetadataEnricherFactoryCreator {

  public InputMetadataEnricherFactoryCreator(MetadataAPIService metadataService) {}

  public MetadataEnricherFactory createMetadataEnricherFactory(DynamicObjectBuilderManager manager, String sObjectType,
                                                               int depth) {
    return new MetadataEnricherFactory(manager, field -> () -> {
      try {
        manager.addAsReference(field);
      } catch (SalesforceException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    });
  }
}
