package org.mule.extension.salesforce.internal.service.dto.bulk;

import java.util.List;

/**
 * The batches of a bulk job, as the service gives them.
 */
public class BatchInfoListDTO {

  private List<BatchInfoDTO> batchInfo;

  public List<BatchInfoDTO> getBatchInfo() {
    return batchInfo;
  }

  public void setBatchInfo(List<BatchInfoDTO> batchInfo) {
    this.batchInfo = batchInfo;
  }
}
