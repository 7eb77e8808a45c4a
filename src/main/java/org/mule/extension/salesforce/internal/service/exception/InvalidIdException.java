package org.mule.extension.salesforce.internal.service.exception;

/**
 * The service refused an id of the request.
 */
public class InvalidIdException extends RuntimeException {

  public InvalidIdException(String message, Throwable cause) {
    super(message, cause);
  }
}
