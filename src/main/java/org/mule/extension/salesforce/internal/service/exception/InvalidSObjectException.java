package org.mule.extension.salesforce.internal.service.exception;

/**
 * The service refused the sObject type of the request.
 */
public class InvalidSObjectException extends RuntimeException {

  public InvalidSObjectException(String message, Throwable cause) {
    super(message, cause);
  }
}
