package org.mule.extension.salesforce.internal.datasense.exception;

/**
 * A field looked up by name is not in the description of its sObject type.
 */
public class FieldNotFoundException extends RuntimeException {

  public FieldNotFoundException(String message) {
    super(message);
  }
}
