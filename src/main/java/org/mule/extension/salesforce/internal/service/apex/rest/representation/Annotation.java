package org.mule.extension.salesforce.internal.service.apex.rest.representation;

/**
 * An annotation of an Apex class or method: its name and its one attribute, e.g. RestResource with
 * urlMapping='/Account/*' (the value keeps its quotes).
 */
public class Annotation {

  private String qualifiedName;
  private String attributeKey;
  private String attributeValue;

  public String getQualifiedName() {
    return qualifiedName;
  }

  public void setQualifiedName(String qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public String getAttributeKey() {
    return attributeKey;
  }

  public void setAttributeKey(String attributeKey) {
    this.attributeKey = attributeKey;
  }

  public String getAttributeValue() {
    return attributeValue;
  }

  public void setAttributeValue(String attributeValue) {
    this.attributeValue = attributeValue;
  }
}
