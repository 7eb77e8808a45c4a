/*
 * Validates a DTO in two steps: it asks the injected ValidatorFactory for a fresh validator of the
 * given class, then runs that validator on the DTO; a failure in either step reaches the caller as
 * a SalesforceException.
 */
package org.mule.modules.salesforce.validator;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Runs a validator, made by the factory, on a DTO.
 */
public class ValidatorService {

  private final ValidatorFactory validatorFactory;

  public ValidatorService(ValidatorFactory validatorFactory) {
    this.validatorFactory = validatorFactory;
  }

  public <T> void validate(Class<? extends Validator<T>> validatorType, T dto) throws SalesforceException {
    validatorFactory.getValidator(validatorType).validate(dto);
  }
}
