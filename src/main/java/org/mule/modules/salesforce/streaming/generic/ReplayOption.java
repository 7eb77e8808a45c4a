package org.mule.modules.salesforce.streaming.generic;

/**
 * Where a replay subscription starts: new events only (-1), every event kept (-2), or after the
 * replay id given separately.
 */
public enum ReplayOption {
  ONLY_NEW("-1"), ALL("-2"), FROM_REPLAY_ID(null);

  private final String value;

  ReplayOption(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
