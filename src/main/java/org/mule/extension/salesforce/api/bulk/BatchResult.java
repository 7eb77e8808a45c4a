/*
 * Holds one batch's per-record results of the package's Result type, with a flag marking the list
 * as partial. The list is null until set.
 */
package org.mule.extension.salesforce.api.bulk;

import java.util.List;

/**
 * The results of a batch, one a record.
 */
public class BatchResult {

  private List<Result> result;
  /**
   * Defaults to false, so an unset result reads as complete.
   */
  private boolean partialResult;

  public List<Result> getResult() {
    return result;
  }

  public void setResult(List<Result> result) {
    this.result = result;
  }

  public boolean isPartialResult() {
    return partialResult;
  }

  public void setPartialResult(boolean partialResult) {
    this.partialResult = partialResult;
  }
}
