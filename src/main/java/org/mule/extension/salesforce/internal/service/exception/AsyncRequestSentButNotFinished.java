package org.mule.extension.salesforce.internal.service.exception;

/**
 * An asynchronous request was sent, but had not finished when polling stopped.
 */
public class AsyncRequestSentButNotFinished extends RuntimeException {

  public AsyncRequestSentButNotFinished(String message) {
    super(message);
  }
}
