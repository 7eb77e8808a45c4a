/*
 * Lists the sObject types the service holds, each by name and label, with an encoding string and a
 * maximum batch size. The nested entry type is static, so it can be built without an enclosing
 * result.
 */
package org.mule.extension.salesforce.api.metadata;

import java.util.List;

/**
 * The sObject types the service holds.
 */
public class DescribeGlobalResult {

  private String encoding;
  /**
   * An int, so it reads 0 when never set.
   */
  private int maxBatchSize;
  private List<DescribeGlobalSObjectResult> sobjects;

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public int getMaxBatchSize() {
    return maxBatchSize;
  }

  public void setMaxBatchSize(int maxBatchSize) {
    this.maxBatchSize = maxBatchSize;
  }

  public List<DescribeGlobalSObjectResult> getSobjects() {
    return sobjects;
  }

  public void setSobjects(List<DescribeGlobalSObjectResult> sobjects) {
    this.sobjects = sobjects;
  }

  /**
   * One entry per sObject type: its API name and display label, both null until set.
   */
  public static class DescribeGlobalSObjectResult {

    private String name;
    private String label;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }
  }
}
