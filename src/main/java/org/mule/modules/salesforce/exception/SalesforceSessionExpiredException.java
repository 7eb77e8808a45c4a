package org.mule.modules.salesforce.exception;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * A failure caused by an expired or invalid session.
 */
public class SalesforceSessionExpiredException extends SalesforceException {

  public SalesforceSessionExpiredException(Exception cause) {
    super(cause);
  }
}
