/*
 * Finds one field description by describing the named sObject type through the metadata service
 * and scanning its fields for an exact name match. find first stores the class and field names in
 * instance fields, then fetches and stores the description, then scans it, so each step reads
 * state left by the one before, and a later call overwrites all of it.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.Collections;
import java.util.Optional;

import org.mule.extension.salesforce.internal.datasense.exception.FieldNotFoundException;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

public class SObjectFieldFinder implements FieldFinder {

  private MetadataAPIService metadataService;
  private DescribeSObjectDTO sObjectSchema;
  private String searchedField;
  private String classWithinToSearch;

  public SObjectFieldFinder(MetadataAPIService metadataService) {
    this.metadataService = metadataService;
  }

  @Override
  public FieldDTO find(String className, String fieldName) throws SalesforceException {
    // Must run first, because the describe call and the error message read these fields.
    setSearchCriterion(className, fieldName);
    retrieveFieldSchema();

    return findFieldWithinSchema();
  }

  private void setSearchCriterion(String className, String fieldName) {
    classWithinToSearch = className;
    searchedField = fieldName;
  }

  private void retrieveFieldSchema() {
    // Describes the type afresh on every find call, passing an empty options map.
    sObjectSchema = metadataService.describeSObject(classWithinToSearch, Collections.emptyMap());
  }

  private FieldDTO findFieldWithinSchema() {
    return searchForFieldWithinSchema().orElseThrow(() -> new FieldNotFoundException("Unable to find field: " + searchedField + " within description of: " + classWithinToSearch));
  }

  private Optional<FieldDTO> searchForFieldWithinSchema() {
    FieldDTO foundField = null;
    // The match uses case-sensitive equals and the loop does not stop early, so if two fields
    // share a name the last one wins.
    for (FieldDTO field : sObjectSchema.getFields()) {
      if (field.getName().equals(searchedField)) {
        foundField = field;
      }
    }
    // No match gives an empty Optional, which findFieldWithinSchema turns into a
    // FieldNotFoundException naming both the field and the type.
    return Optional.ofNullable(foundField);
  }
}
