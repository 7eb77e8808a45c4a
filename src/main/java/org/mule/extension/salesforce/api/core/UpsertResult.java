package org.mule.extension.salesforce.api.core;

import org.mule.extension.salesforce.api.SaveResult;

/**
 * An upsert outcome: a save result that also tells whether the record was created.
 */
public class UpsertResult extends SaveResult {

  private boolean created;

  public boolean isCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }
}
