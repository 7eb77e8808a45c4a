package org.mule.modules.salesforce.validator.dto;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Checks the replay options of a replay source.
 */
public class ReplayOptionsValidator {

  /**
   * The replay id as a number, e.g. "-1" or "42"; a missing or non-numeric id is refused.
   */
  public static Long validateReplayId(String replayId) throws SalesforceException {
    try {
      return Long.valueOf(replayId);
    } catch (NumberFormatException e) {
      throw new SalesforceException("Invalid replay id: " + replayId, e);
    }
  }
}
