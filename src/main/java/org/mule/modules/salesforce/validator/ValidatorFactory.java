/*
 * Creates a validator by reflection from its class and turns any reflective failure into a
 * SalesforceException naming that class.
 */
package org.mule.modules.salesforce.validator;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Makes validators by their class, through their no-argument constructor.
 */
public class ValidatorFactory {

  public <V extends Validator<?>> V getValidator(Class<V> type) throws SalesforceException {
    try {
      // Each call builds a new instance, so the class needs an accessible no-argument constructor.
      return type.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new SalesforceException("Unable to create validator " + type.getName(), e);
    }
  }
}
