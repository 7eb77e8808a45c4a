/*
 * Carries three settings for a new bulk job. All three are object types, so each stays null until
 * set, and a caller can tell an unset setting from a chosen one.
 */
package org.mule.extension.salesforce.api.bulk;

/**
 * The optional settings of a new bulk job.
 */
public class CreateJobRequest {

  /**
   * Free text, not checked against the object's fields here.
   */
  private String externalIdFieldName;
  /**
   * Chosen from the ContentType enum, whose constants carry the Bulk API names.
   */
  private ContentType contentType;
  private ConcurrencyMode concurrencyMode;

  public String getExternalIdFieldName() {
    return externalIdFieldName;
  }

  public void setExternalIdFieldName(String externalIdFieldName) {
    this.externalIdFieldName = externalIdFieldName;
  }

  public ContentType getContentType() {
    return contentType;
  }

  public void setContentType(ContentType contentType) {
    this.contentType = contentType;
  }

  public ConcurrencyMode getConcurrencyMode() {
    return concurrencyMode;
  }

  public void setConcurrencyMode(ConcurrencyMode concurrencyMode) {
    this.concurrencyMode = concurrencyMode;
  }
}
