package org.mule.extension.salesforce.internal.service.exception;

/**
 * The input data could not be turned into the records the service takes.
 */
public class InvalidStructureForInputDataException extends RuntimeException {

  public InvalidStructureForInputDataException(String message, Throwable cause) {
    super(message, cause);
  }
}
