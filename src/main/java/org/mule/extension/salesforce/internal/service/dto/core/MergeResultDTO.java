package org.mule.extension.salesforce.internal.service.dto.core;

import java.util.List;

/**
 * A merge outcome: a save result with the ids of the merged records and of the updated related records.
 */
public class MergeResultDTO extends SaveResultDTO {

  private List<String> mergedRecordIds;
  private List<String> updatedRelatedIds;

  public List<String> getMergedRecordIds() {
    return mergedRecordIds;
  }

  public void setMergedRecordIds(List<String> mergedRecordIds) {
    this.mergedRecordIds = mergedRecordIds;
  }

  public List<String> getUpdatedRelatedIds() {
    return updatedRelatedIds;
  }

  public void setUpdatedRelatedIds(List<String> updatedRelatedIds) {
    this.updatedRelatedIds = updatedRelatedIds;
  }
}
