/*
 * Wraps the list of a bulk job's BatchInfo entries; the list stays null until set.
 */
package org.mule.extension.salesforce.api.bulk;

import java.util.List;

/**
 * The batches of a bulk job.
 */
public class BatchInfoList {

  private List<BatchInfo> batchInfo;

  public List<BatchInfo> getBatchInfo() {
    return batchInfo;
  }

  public void setBatchInfo(List<BatchInfo> batchInfo) {
    this.batchInfo = batchInfo;
  }
}
