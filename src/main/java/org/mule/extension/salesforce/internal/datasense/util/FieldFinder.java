package org.mule.extension.salesforce.internal.datasense.util;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Implementations return one field of one sObject type, and failures surface as
 * SalesforceException.
 */
public interface FieldFinder {

  /**
   * Returns the description of the field named <b>fieldName</b> within the sObject type <b>className</b>.
   */
  DescribeSObjectDTO.FieldDTO find(String className, String fieldName) throws SalesforceException;
}
