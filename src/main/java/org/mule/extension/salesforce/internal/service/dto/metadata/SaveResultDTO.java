/*
 * One metadata save outcome, keyed by the component's full name instead of a record id. Its
 * ErrorDTO has the same fields as the core one but is a separate type, so the two do not convert
 * into each other.
 */
package org.mule.extension.salesforce.internal.service.dto.metadata;

import java.util.List;

/**
 * The outcome of saving one metadata component, as the service gives it.
 */
public class SaveResultDTO {

  private String fullName;
  /**
   * A primitive, so an absent flag reads as false.
   */
  private boolean success;
  private List<ErrorDTO> errors;

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public List<ErrorDTO> getErrors() {
    return errors;
  }

  public void setErrors(List<ErrorDTO> errors) {
    this.errors = errors;
  }

  public static class ErrorDTO {

    private String statusCode;
    private String message;
    /**
     * Names of the fields the error concerns, if any.
     */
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
