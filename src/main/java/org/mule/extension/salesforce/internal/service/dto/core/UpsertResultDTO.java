package org.mule.extension.salesforce.internal.service.dto.core;

/**
 * An upsert outcome: a save result that also tells whether the record was created.
 */
public class UpsertResultDTO extends SaveResultDTO {

  private boolean created;

  public boolean isCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }
}
