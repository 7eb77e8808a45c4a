package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * An Apex type: a name, or a List or Map whose element type is the generic type (a Map keeps only
 * its value type).
 */
public class Type {

  private String name;
  private boolean list;
  private boolean map;
  private Type genericTypeName;

  public Type() {
  }

  public Type(String name) {
    this.name = name;
  }

  public Type(Type type) {
    this.name = type.name;
    this.list = type.list;
    this.map = type.map;
    this.genericTypeName = type.genericTypeName;
  }

  public void clear() {
    name = null;
    list = false;
    map = false;
    genericTypeName = null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isList() {
    return list;
  }

  public void setList(boolean list) {
    this.list = list;
  }

  public boolean isMap() {
    return map;
  }

  public void setMap(boolean map) {
    this.map = map;
  }

  public void setGenericTypeName(Type genericTypeName) {
    this.genericTypeName = genericTypeName;
  }

  /**
   * The element type's name for a List or Map, else the name; a List or Map of Lists or Maps has
   * no such name and fails.
   */
  public String getGenericType() throws SalesforceException {
    String type = (list || map) && genericTypeName != null ? genericTypeName.getName() : name;
    if (type == null) {
      throw new SalesforceException("Unsupported type " + this);
    }
    return type;
  }

  /**
   * E.g. "String", "List<Account>" or "Map<Wrapper>".
   */
  @Override
  public String toString() {
    if (list || map) {
      return (list ? "List<" : "Map<") + (genericTypeName != null ? genericTypeName : name) + ">";
    }
    return String.valueOf(name);
  }
}
