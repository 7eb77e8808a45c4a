package org.mule.extension.salesforce.internal.service.apex.rest.representation;

/**
 * A method parameter, method output or class field: its type and name.
 */
public class Parameter {

  private Type type;
  private String parameterName;

  public Parameter() {
  }

  public Parameter(String typeName) {
    this.type = new Type(typeName);
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getParameterName() {
    return parameterName;
  }

  public void setParameterName(String parameterName) {
    this.parameterName = parameterName;
  }

  /**
   * "type name", e.g. "List<Account> accounts"; metadata key ids hold this text.
   */
  @Override
  public String toString() {
    return type + " " + parameterName;
  }
}
