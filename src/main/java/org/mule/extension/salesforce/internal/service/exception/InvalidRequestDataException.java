package org.mule.extension.salesforce.internal.service.exception;

/**
 * The service refused the request's data, with the error code it gave.
 */
public class InvalidRequestDataException extends RuntimeException {

  private final String errorCode;

  public InvalidRequestDataException(String message, String errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }
}
