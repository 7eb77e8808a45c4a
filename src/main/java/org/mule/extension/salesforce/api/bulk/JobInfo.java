/*
 * A plain bean describing one bulk job: its id, operation and target object, creator and dates,
 * state and settings, and counters for batches, records and retries. It also holds the API version
 * and processing times. The operation, content type and concurrency mode use the package enums, so
 * their names match the Bulk API constants. Every field has a plain getter and setter, and nothing
 * is derived or checked. The numeric and boolean fields are primitives, so an unset one reads as
 * 0, 0.0 or false.
 */
package org.mule.extension.salesforce.api.bulk;

import java.util.Date;

/**
 * A bulk job: its operation, object, state and counts.
 */
public class JobInfo {

  private String id;
  /**
   * One of insert, upsert, update, delete, hardDelete, query or queryAll; null until set.
   */
  private OperationEnum operation;
  /**
   * The name of the sObject type the job works on, kept as a free string.
   */
  private String object;
  private String createdById;
  private Date createdDate;
  private Date systemModstamp;
  /**
   * State is a free string, like the batch state, so no fixed set of values is enforced.
   */
  private String state;
  /**
   * The same setting as in CreateJobRequest, carried back on the job.
   */
  private String externalIdFieldName;
  private ConcurrencyMode concurrencyMode;
  private ContentType contentType;
  /**
   * The five batch counters are stored separately; the total is not computed from the others here.
   */
  private int numberBatchesQueued;
  private int numberBatchesInProgress;
  private int numberBatchesCompleted;
  private int numberBatchesFailed;
  private int numberBatchesTotal;
  private int numberRecordsProcessed;
  private int numberRetries;
  /**
   * A double, so a version such as 39.0 keeps its decimal form.
   */
  private double apiVersion;
  private String assignmentRuleId;
  /**
   * Counted separately from processed records.
   */
  private int numberRecordsFailed;
  /**
   * The three times are longs; no unit is fixed by this class.
   */
  private long totalProcessingTime;
  private long apiActiveProcessingTime;
  private long apexProcessingTime;
  /**
   * A primitive, so it reads false unless set.
   */
  private boolean fastPathEnabled;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public OperationEnum getOperation() {
    return operation;
  }

  public void setOperation(OperationEnum operation) {
    this.operation = operation;
  }

  public String getObject() {
    return object;
  }

  public void setObject(String object) {
    this.object = object;
  }

  public String getCreatedById() {
    return createdById;
  }

  public void setCreatedById(String createdById) {
    this.createdById = createdById;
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

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getExternalIdFieldName() {
    return externalIdFieldName;
  }

  public void setExternalIdFieldName(String externalIdFieldName) {
    this.externalIdFieldName = externalIdFieldName;
  }

  public ConcurrencyMode getConcurrencyMode() {
    return concurrencyMode;
  }

  public void setConcurrencyMode(ConcurrencyMode concurrencyMode) {
    this.concurrencyMode = concurrencyMode;
  }

  public ContentType getContentType() {
    return contentType;
  }

  public void setContentType(ContentType contentType) {
    this.contentType = contentType;
  }

  public int getNumberBatchesQueued() {
    return numberBatchesQueued;
  }

  public void setNumberBatchesQueued(int numberBatchesQueued) {
    this.numberBatchesQueued = numberBatchesQueued;
  }

  public int getNumberBatchesInProgress() {
    return numberBatchesInProgress;
  }

  public void setNumberBatchesInProgress(int numberBatchesInProgress) {
    this.numberBatchesInProgress = numberBatchesInProgress;
  }

  public int getNumberBatchesCompleted() {
    return numberBatchesCompleted;
  }

  public void setNumberBatchesCompleted(int numberBatchesCompleted) {
    this.numberBatchesCompleted = numberBatchesCompleted;
  }

  public int getNumberBatchesFailed() {
    return numberBatchesFailed;
  }

  public void setNumberBatchesFailed(int numberBatchesFailed) {
    this.numberBatchesFailed = numberBatchesFailed;
  }

  public int getNumberBatchesTotal() {
    return numberBatchesTotal;
  }

  public void setNumberBatchesTotal(int numberBatchesTotal) {
    this.numberBatchesTotal = numberBatchesTotal;
  }

  public int getNumberRecordsProcessed() {
    return numberRecordsProcessed;
  }

  public void setNumberRecordsProcessed(int numberRecordsProcessed) {
    this.numberRecordsProcessed = numberRecordsProcessed;
  }

  public int getNumberRetries() {
    return numberRetries;
  }

  public void setNumberRetries(int numberRetries) {
    this.numberRetries = numberRetries;
  }

  public double getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(double apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getAssignmentRuleId() {
    return assignmentRuleId;
  }

  public void setAssignmentRuleId(String assignmentRuleId) {
    this.assignmentRuleId = assignmentRuleId;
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

  public boolean isFastPathEnabled() {
    return fastPathEnabled;
  }

  public void setFastPathEnabled(boolean fastPathEnabled) {
    this.fastPathEnabled = fastPathEnabled;
  }
}
