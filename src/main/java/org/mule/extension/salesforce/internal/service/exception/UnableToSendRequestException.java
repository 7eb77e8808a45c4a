package org.mule.extension.salesforce.internal.service.exception;

/**
 * The request could not be sent to the service, or no reply came back.
 */
public class UnableToSendRequestException extends RuntimeException {

  public UnableToSendRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
