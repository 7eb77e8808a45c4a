package org.mule.modules.salesforce.exception;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * A failure to open or keep a socket connection to the service.
 */
public class SalesforceSocketConnectionException extends SalesforceException {

  public SalesforceSocketConnectionException(Exception cause) {
    super(cause);
  }
}
