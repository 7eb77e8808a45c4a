package org.mule.extension.salesforce.internal.service.exception;

/**
 * The service refused the session of the request.
 */
public class InvalidSessionException extends RuntimeException {

  public InvalidSessionException(String message, Throwable cause) {
    super(message, cause);
  }
}
