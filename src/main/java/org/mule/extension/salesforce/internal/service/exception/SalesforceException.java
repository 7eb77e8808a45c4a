package org.mule.extension.salesforce.internal.service.exception;

import com.sforce.soap.partner.StatusCode;

/**
 * A checked failure of the connector's own steps (building connections and URLs, Bayeux, push
 * events, input conversion).
 */
public class SalesforceException extends Exception {

  public SalesforceException(String message) {
    super(message);
  }

  public SalesforceException(Throwable cause) {
    super(cause);
  }

  public SalesforceException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * The status code is put in front of the message, e.g. "UNKNOWN_EXCEPTION: Unable to configure ...".
   */
  public SalesforceException(StatusCode statusCode, String message, Throwable cause) {
    super(statusCode + ": " + message, cause);
  }
}
