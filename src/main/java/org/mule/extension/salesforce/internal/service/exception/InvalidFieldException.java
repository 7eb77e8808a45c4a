package org.mule.extension.salesforce.internal.service.exception;

/**
 * The service refused a field of the request.
 */
public class InvalidFieldException extends RuntimeException {

  public InvalidFieldException(String message, Throwable cause) {
    super(message, cause);
  }
}
