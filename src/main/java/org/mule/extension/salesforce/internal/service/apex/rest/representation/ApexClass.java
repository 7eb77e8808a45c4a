/*
 * Holds one parsed Apex class as a small tree: its name, its class annotation, and lists of
 * methods, fields and nested classes that grow through the add methods. Its one derived value, the
 * labels of the REST urlMapping wildcards, drops the first and last characters of the annotation
 * value (its quotes) and passes the rest to ApexClassType.urlWildCardParameters.
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;

/**
 * A parsed Apex class: its name, class annotation, methods, fields and inner classes.
 */
public class ApexClass {

  private String name;
  private Annotation classAnnotation;
  /**
   * The three lists are final and created here, and the getters hand out these same lists, so
   * anything a caller adds to them changes this class.
   */
  private final List<ApexMethod> methods = new ArrayList<>();
  private final List<Parameter> members = new ArrayList<>();
  private final List<ApexClass> innerClasses = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Annotation getClassAnnotation() {
    return classAnnotation;
  }

  public void setClassAnnotation(Annotation classAnnotation) {
    this.classAnnotation = classAnnotation;
  }

  public void addMethod(ApexMethod method) {
    methods.add(method);
  }

  public List<ApexMethod> getMethods() {
    return methods;
  }

  public void addMembers(List<Parameter> members) {
    this.members.addAll(members);
  }

  public List<Parameter> getMembers() {
    return members;
  }

  public void addInnerClass(ApexClass innerClass) {
    innerClasses.add(innerClass);
  }

  public List<ApexClass> getInnerClasses() {
    return innerClasses;
  }

  /**
   * The labels of the "*" segments of the class annotation's value, without its quotes.
   */
  public List<String> getUrlWildCardParameters() {
    String value = classAnnotation == null ? null : classAnnotation.getAttributeValue();
    // A value of one character would make the substring below fail, so it is turned away here
    // along with a missing annotation or value.
    if (value == null || value.length() < 2) {
      return Collections.emptyList();
    }
    return ApexClassType.urlWildCardParameters(value.substring(1, value.length() - 1));
  }
}
