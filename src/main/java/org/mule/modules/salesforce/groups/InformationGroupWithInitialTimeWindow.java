package org.mule.modules.salesforce.groups;

import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Groups the sObject type, used as the metadata key, with the time window for the first event
 * request. The window is a primitive int, so it is never null.
 */
public class InformationGroupWithInitialTimeWindow {

  /**
   * The sObject from the list of objects supported by the Salesforce account in use.
   */
  @Parameter
  @DisplayName("sObject Type")
  @MetadataKeyId
  private String type;

  /** An initial time window for the first request of events */
  @Parameter
  private int initialTimeWindow;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getInitialTimeWindow() {
    return initialTimeWindow;
  }

  public void setInitialTimeWindow(int initialTimeWindow) {
    this.initialTimeWindow = initialTimeWindow;
  }
}
