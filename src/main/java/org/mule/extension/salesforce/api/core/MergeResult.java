/*
 * Extends SaveResult with two lists of record IDs, each reached through a plain getter and setter
 * pair. Both lists start null and stay null until set.
 */
package org.mule.extension.salesforce.api.core;

import java.util.List;

import org.mule.extension.salesforce.api.SaveResult;

public class MergeResult extends SaveResult {

  /**
   * The setters store the given list itself, and the getters return that same list, with no copy
   * or check.
   */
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
