/*
 * Holds the outcome of saving one metadata component: its full name, a success flag and errors. It
 * names the component by full name where api.SaveResult uses a record id. Its nested Error has the
 * same three fields as that class's Error but is a separate type, so the two are not
 * interchangeable.
 */
package org.mule.extension.salesforce.api.metadata;

import java.util.List;

/**
 * The outcome of saving one metadata component.
 */
public class SaveResult {

  /**
   * Identifies the component by full name rather than by id.
   */
  private String fullName;
  /**
   * A primitive, so it reads false unless set.
   */
  private boolean success;
  private List<Error> errors;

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

  public List<Error> getErrors() {
    return errors;
  }

  public void setErrors(List<Error> errors) {
    this.errors = errors;
  }

  /**
   * Kept as its own class even though it matches api.SaveResult.Error field for field.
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
