package org.mule.extension.salesforce.internal.service.dto.bulk;

import java.util.List;

import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;

/**
 * The results of a batch, one a record, as the service gives them.
 */
public class BatchResultDTO {

  private List<SaveResultDTO> result;
  private boolean partialResult;

  public List<SaveResultDTO> getResult() {
    return result;
  }

  public void setResult(List<SaveResultDTO> result) {
    this.result = result;
  }

  public boolean isPartialResult() {
    return partialResult;
  }

  public void setPartialResult(boolean partialResult) {
    this.partialResult = partialResult;
  }
}
