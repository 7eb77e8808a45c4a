package org.mule.extension.salesforce.api.stream;

import java.util.Map;

/**
 * The outcome of one pushed event: how many subscribers it reached, and whether each named user
 * was online.
 */
public class PushEventResult {

  private Integer fanoutCount;
  private Map<String, Boolean> userOnlineStatus;

  public Integer getFanoutCount() {
    return fanoutCount;
  }

  public void setFanoutCount(Integer fanoutCount) {
    this.fanoutCount = fanoutCount;
  }

  public Map<String, Boolean> getUserOnlineStatus() {
    return userOnlineStatus;
  }

  public void setUserOnlineStatus(Map<String, Boolean> userOnlineStatus) {
    this.userOnlineStatus = userOnlineStatus;
  }
}
