package org.mule.modules.salesforce.category.util;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;

/**
 * The fieldsToNull entry every sObject type gets: the names of the fields to set to null.
 */
public class FieldsToNullField extends DescribeSObjectDTO.FieldDTO {

  public FieldsToNullField() {
    setName("fieldsToNull");
    setType(FieldTypeDTO.STRING);
  }
}
