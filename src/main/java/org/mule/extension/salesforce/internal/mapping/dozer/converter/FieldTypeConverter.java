package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import org.dozer.CustomConverter;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO.FieldTypeDTO;

/**
 * Partner field type to FieldTypeDTO by the WSDL name (e.g. "int"), since the Java constant names
 * (e.g. _int) differ from the DTO's.
 */
public class FieldTypeConverter implements CustomConverter {

  @Override
  public Object convert(Object destination, Object source, Class<?> destinationClass, Class<?> sourceClass) {
    return source == null ? null : FieldTypeDTO.fromValue(source.toString());
  }
}
