package org.mule.modules.salesforce;

/**
 * Whether a received streaming event has been handed on and processed.
 */
public enum StreamingEventStatus {
  UNPROCESSED, PROCESSED
}
