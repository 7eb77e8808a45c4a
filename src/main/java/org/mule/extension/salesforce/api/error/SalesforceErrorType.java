/*
 * Defines the connector's error types, each placed under a Mule error category that getParent
 * returns, so handlers for a broad category also match its children.
 */
package org.mule.extension.salesforce.api.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

public enum SalesforceErrorType implements ErrorTypeDefinition<SalesforceErrorType> {

  /**
   * Four constants sit under MuleErrors.ANY. INVALID_SESSION maps to SECURITY, and
   * INVALID_STRUCTURE_FOR_INPUT_DATA maps to TRANSFORMATION.
   */
  CONNECTIVITY(MuleErrors.CONNECTIVITY), INVALID_REQUEST_DATA(MuleErrors.ANY), INVALID_STRUCTURE_FOR_INPUT_DATA(MuleErrors.TRANSFORMATION), INVALID_SESSION(MuleErrors.SECURITY), UNKNOWN(
      MuleErrors.ANY), ASYNC(MuleErrors.ANY);

  private ErrorTypeDefinition<? extends Enum<?>> parent;

  private SalesforceErrorType(ErrorTypeDefinition<? extends Enum<?>> parent) {
    this.parent = parent;
  }

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    // Every constant passes a non-null parent, so this Optional is always present.
    return Optional.ofNullable(parent);
  }

}
