package org.mule.extension.salesforce.internal.service.exception;

import com.sforce.async.AsyncApiException;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.service.exception.resolver.AsyncExceptionResolver;

/**
 * A Bulk API failure, with the error type its exception code resolves to (null for a code the
 * resolver does not know).
 */
public class AsyncException extends RuntimeException {

  private final SalesforceErrorType errorType;

  public AsyncException(AsyncApiException cause) {
    super(cause.getMessage(), cause);
    this.errorType = AsyncExceptionResolver.resolveAsyncErrorType(cause.getExceptionCode());
  }

  public SalesforceErrorType getErrorType() {
    return errorType;
  }
}
