package org.mule.extension.salesforce.internal.service.exception;

/**
 * The service answered, but with no result to read.
 */
public class UnableToRetrieveResponseException extends RuntimeException {

  public UnableToRetrieveResponseException(String message) {
    super(message);
  }
}
