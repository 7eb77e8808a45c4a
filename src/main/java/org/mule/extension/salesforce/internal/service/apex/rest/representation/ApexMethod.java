/*
 * Holds one parsed Apex method: its name, the annotation taken as its HTTP verb, its output and
 * its inputs, all set from outside.
 */
package org.mule.extension.salesforce.internal.service.apex.rest.representation;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed Apex method: its name, HTTP annotation (the last annotation read), output and inputs.
 */
public class ApexMethod {

  private String name;
  private Annotation httpMethodAnnotation;
  private Parameter output;
  /**
   * Starts as an empty list, so a method without inputs reads as empty rather than null; the
   * setter replaces the list itself, not its contents.
   */
  private List<Parameter> inputParameters = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Annotation getHttpMethodAnnotation() {
    return httpMethodAnnotation;
  }

  public void setHttpMethodAnnotation(Annotation httpMethodAnnotation) {
    this.httpMethodAnnotation = httpMethodAnnotation;
  }

  public Parameter getOutput() {
    return output;
  }

  public void setOutput(Parameter output) {
    this.output = output;
  }

  public List<Parameter> getInputParameters() {
    return inputParameters;
  }

  public void setInputParameters(List<Parameter> inputParameters) {
    this.inputParameters = inputParameters;
  }
}
