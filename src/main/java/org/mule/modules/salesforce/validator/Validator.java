package org.mule.modules.salesforce.validator;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Checks a DTO, failing with the reason it is refused.
 */
public interface Validator<T> {

  void validate(T dto) throws SalesforceException;
}
