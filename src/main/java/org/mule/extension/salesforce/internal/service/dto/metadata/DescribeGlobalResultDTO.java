/*
 * Lists each sObject type by API name and label, with the encoding and the largest batch size the
 * service reports.
 */
package org.mule.extension.salesforce.internal.service.dto.metadata;

import java.util.List;

/**
 * The sObject types the service holds.
 */
public class DescribeGlobalResultDTO {

  /**
   * The character encoding the service uses, such as UTF-8.
   */
  private String encoding;
  /**
   * A primitive, so a missing value reads as 0.
   */
  private int maxBatchSize;
  private List<DescribeGlobalSObjectResultDTO> sobjects;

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

  public List<DescribeGlobalSObjectResultDTO> getSobjects() {
    return sobjects;
  }

  public void setSobjects(List<DescribeGlobalSObjectResultDTO> sobjects) {
    this.sobjects = sobjects;
  }

  /**
   * One entry per type: name is the API name used in calls, label the text shown to users.
   */
  public static class DescribeGlobalSObjectResultDTO {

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
