/*
 * Translates error codes returned by the Salesforce asynchronous API into the connector's own
 * error types through a fixed lookup table. The table is a static HashMap filled once in the
 * class's static initializer and only read afterwards through resolveAsyncErrorType, so callers
 * need no instance and no setup call. Session codes map to INVALID_SESSION, URL, user, version,
 * quota and feature codes to CONNECTIVITY, job and batch problems to INVALID_REQUEST_DATA, and
 * entity or XML problems to INVALID_STRUCTURE_FOR_INPUT_DATA.
 */
package org.mule.extension.salesforce.internal.service.exception.resolver;

import com.sforce.async.AsyncExceptionCode;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;

public class AsyncExceptionResolver {

  /**
   * Filled only by the static block below, which Java runs once during class initialization,
   * before resolveAsyncErrorType can be reached.
   */
  private static Map<AsyncExceptionCode, SalesforceErrorType> exceptionCodeToErrorTypeMapping =
      new HashMap<AsyncExceptionCode, SalesforceErrorType>();

  static {
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidSessionId, SalesforceErrorType.INVALID_SESSION);
    // Timeout is grouped with InvalidSessionId, so a timed-out request is reported as
    // INVALID_SESSION rather than CONNECTIVITY.
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.Timeout, SalesforceErrorType.INVALID_SESSION);

    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidUrl, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidUser, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.TooManyLockFailure, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidVersion, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.HttpsRequired, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.ExceededQuota, SalesforceErrorType.CONNECTIVITY);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.FeatureNotEnabled, SalesforceErrorType.CONNECTIVITY);

    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidOperation, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidJob, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidJobState, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidBatch, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.ClientInputError, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.UnsupportedContentType, SalesforceErrorType.INVALID_REQUEST_DATA);
    // Unknown and InternalServerError are also reported as INVALID_REQUEST_DATA.
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.Unknown, SalesforceErrorType.INVALID_REQUEST_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InternalServerError, SalesforceErrorType.INVALID_REQUEST_DATA);

    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidEntity, SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA);
    exceptionCodeToErrorTypeMapping.put(AsyncExceptionCode.InvalidXml, SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA);
  }

  /**
   * Plain map lookup: a code not placed in the table above, or a null code, yields null, so
   * callers must handle a null result.
   */
  public static SalesforceErrorType resolveAsyncErrorType(AsyncExceptionCode exceptionCode) {
    return exceptionCodeToErrorTypeMapping.get(exceptionCode);
  }
}
