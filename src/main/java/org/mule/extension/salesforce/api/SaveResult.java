/*
 * Holds the outcome of saving one record: its id, a success flag and the errors. Each error
 * carries a status code, a message and the names of the fields it concerns. LeadConvertResult
 * reuses the nested Error, and UpsertResult extends this class with a created flag.
 */
package org.mule.extension.salesforce.api;

import java.util.List;

/**
 * The outcome of saving one record: its id, whether it succeeded, and the errors if it did not.
 */
public class SaveResult {

  private String id;
  /**
   * A primitive, so an unset result reads as not successful.
   */
  private boolean success;
  private List<Error> errors;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public List<Error> getErrors() {
    return errors;
  }

  public void setErrors(List<Error> errors) {
    this.errors = errors;
  }

  /**
   * Nested and static so that other result types can share one error shape.
   */
  public static class Error {

    private String statusCode;
    private String message;
    private List<String> fields;

    public String getStatusCode() {
      return statusCode;
    }

    public void setStatusCode(String statusCode) {
      this.statusCode = statusCode;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public List<String> getFields() {
      return fields;
    }

    public void setFields(List<String> fields) {
      this.fields = fields;
    }
  }
}
