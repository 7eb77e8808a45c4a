package org.mule.extension.salesforce.internal.service.apex.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * An Apex REST method chosen by a metadata key: its name, the class urlMapping, the HTTP
 * annotation (e.g. HttpPost), the output type and the input parameters.
 */
public class ApexClassType {

  private List<String> methodNames;
  private String urlMapping;
  private String httpMethod;
  private String outputType;
  private List<String> inputParameters;

  public List<String> getMethodNames() {
    return methodNames;
  }

  public void setMethodNames(List<String> methodNames) {
    this.methodNames = methodNames;
  }

  public String getUrlMapping() {
    return urlMapping;
  }

  public void setUrlMapping(String urlMapping) {
    this.urlMapping = urlMapping;
  }

  public String getHttpMethod() {
    return httpMethod;
  }

  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  public String getOutputType() {
    return outputType;
  }

  public void setOutputType(String outputType) {
    this.outputType = outputType;
  }

  public List<String> getInputParameters() {
    return inputParameters;
  }

  public void setInputParameters(List<String> inputParameters) {
    this.inputParameters = inputParameters;
  }

  /**
   * The label of each "*" segment of a urlMapping, in order: the segment before it ("/Account/*"
   * gives "Account"), or "param" and its position when that is missing or also a wildcard. The
   * REST input metadata offers these labels and the client fills the wildcards from them.
   */
  public static List<String> urlWildCardParameters(String urlMapping) {
    List<String> labels = new ArrayList<>();
    if (urlMapping != null) {
      String[] segments = urlMapping.split("/", -1);
      for (int i = 0; i < segments.length; i++) {
        if ("*".equals(segments[i])) {
          boolean named = i > 0 && !segments[i - 1].isEmpty() && !"*".equals(segments[i - 1]);
          labels.add(named ? segments[i - 1] : "param" + i);
        }
      }
    }
    return labels;
  }
}
