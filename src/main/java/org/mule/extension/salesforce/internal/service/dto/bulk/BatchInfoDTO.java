/*
 * A plain bean for one batch of a bulk job; jobId ties it to its JobInfoDTO by id. No value is
 * checked or derived here, and state stays a free String.
 */
package org.mule.extension.salesforce.internal.service.dto.bulk;

import java.util.Date;

/**
 * A batch as the service gives it; property names follow the Bulk API.
 */
public class BatchInfoDTO {

  private String id;
  /**
   * The id of the job this batch belongs to, matching JobInfoDTO.getId.
   */
  private String jobId;
  /**
   * Held as text, so any state the service reports is kept without a check against a list.
   */
  private String state;
  /**
   * Text that goes with the state, such as why a batch failed.
   */
  private String stateMessage;
  private Date createdDate;
  private Date systemModstamp;
  /**
   * The counts are primitives, so a count missing from the answer reads as 0, the same as a real
   * zero.
   */
  private int numberRecordsProcessed;
  private int numberRecordsFailed;
  /**
   * The three processing times are longs; the Bulk API gives them in milliseconds.
   */
  private long totalProcessingTime;
  private long apiActiveProcessingTime;
  private long apexProcessingTime;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getStateMessage() {
    return stateMessage;
  }

  public void setStateMessage(String stateMessage) {
    this.stateMessage = stateMessage;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public Date getSystemModstamp() {
    return systemModstamp;
  }

  public void setSystemModstamp(Date systemModstamp) {
    this.systemModstamp = systemModstamp;
  }

  public int getNumberRecordsProcessed() {
    return numberRecordsProcessed;
  }

  public void setNumberRecordsProcessed(int numberRecordsProcessed) {
    this.numberRecordsProcessed = numberRecordsProcessed;
  }

  public int getNumberRecordsFailed() {
    return numberRecordsFailed;
  }

  public void setNumberRecordsFailed(int numberRecordsFailed) {
    this.numberRecordsFailed = numberRecordsFailed;
  }

  public long getTotalProcessingTime() {
    return totalProcessingTime;
  }

  public void setTotalProcessingTime(long totalProcessingTime) {
    this.totalProcessingTime = totalProcessingTime;
  }

  public long getApiActiveProcessingTime() {
    return apiActiveProcessingTime;
  }

  public void setApiActiveProcessingTime(long apiActiveProcessingTime) {
    this.apiActiveProcessingTime = apiActiveProcessingTime;
  }

  public long getApexProcessingTime() {
    return apexProcessingTime;
  }

  public void setApexProcessingTime(long apexProcessingTime) {
    this.apexProcessingTime = apexProcessingTime;
  }
}
