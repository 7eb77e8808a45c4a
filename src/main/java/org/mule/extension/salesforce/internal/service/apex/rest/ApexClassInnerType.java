package org.mule.extension.salesforce.internal.service.apex.rest;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * The Apex primitive types the REST metadata supports.
 */
public enum ApexClassInnerType {
  BLOB, BOOLEAN, DATE, DATETIME, DECIMAL, DOUBLE, ID, INTEGER, LONG, OBJECT, STRING, TIME;

  /**
   * The type of that name, ignoring case.
   */
  public static ApexClassInnerType parse(String name) throws SalesforceException {
    for (ApexClassInnerType type : values()) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }
    throw new SalesforceException("Unsupported type " + name);
  }
}
