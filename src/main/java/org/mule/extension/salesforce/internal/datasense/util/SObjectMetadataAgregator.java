/*
 * Builds the metadata for one sObject type. It fetches the type's description from the metadata
 * service and hands each described field to an enricher from the factory. It then runs a list
 * enricher built with the DynamicObjectBuilderManager. computeMetadata drives all three steps and
 * returns nothing, so the resulting type is read afterwards from the manager passed in.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.Collections;
import java.util.List;

import org.mule.extension.salesforce.internal.datasense.util.enricher.ListMetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricher;
import org.mule.extension.salesforce.internal.datasense.util.enricher.MetadataEnricherFactory;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;
import org.mule.modules.salesforce.category.util.FieldsToNullField;

public class SObjectMetadataAgregator {

  private final MetadataAPIService metadataService;
  /**
   * Set by the first step of computeMetadata and read by the second.
   */
  private DescribeSObjectDTO currentObjectDescription;
  private DynamicObjectBuilderManager dynamicObjectBuilderManager;
  private String sObjectType;
  private MetadataEnricherFactory metadataEnricherFactory;

  public SObjectMetadataAgregator(MetadataEnricherFactory metadataEnricherFactory, String sObjectType,
                                  DynamicObjectBuilderManager dynamicObjectBuilderManager,
                                  MetadataAPIService metadataService) {
    this.metadataService = metadataService;
    this.metadataEnricherFactory = metadataEnricherFactory;
    this.sObjectType = sObjectType;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  public void computeMetadata() {
    // The description must be fetched first, since the field loop reads it; the list enricher runs
    // last, after all described fields.
    retrieveObjectDescriptionFromSalesforceForCurrentMetadataKey();
    processFieldsOfCurrentObject();
    addMetadataForFieldsToNull();
  }

  private void retrieveObjectDescriptionFromSalesforceForCurrentMetadataKey() {
    // The empty map means no extra options are passed to the describe call.
    currentObjectDescription = metadataService.describeSObject(sObjectType, Collections.emptyMap());
  }

  private void processFieldsOfCurrentObject() {
    List<FieldDTO> fields = currentObjectDescription.getFields();
    // One enricher per field, in the order the description lists them.
    for (FieldDTO field : fields) {
      enrichCurrentObjectBuilderManagerWithField(field);
    }
  }

  private void addMetadataForFieldsToNull() {
    // Built with a new FieldsToNullField and this aggregator's builder manager.
    MetadataEnricher metadataEnricher = new ListMetadataEnricher(new FieldsToNullField(), dynamicObjectBuilderManager);
    metadataEnricher.enrich();
  }

  private void enrichCurrentObjectBuilderManagerWithField(FieldDTO field) {
    // The factory picks the enricher from the field alone; what it adds depends on that enricher.
    MetadataEnricher metadataEnricher = metadataEnricherFactory.createMetadataEnricher(field);
    metadataEnricher.enrich();
  }
}
