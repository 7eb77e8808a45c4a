/*
 * Mutable bean holding a describe-metadata reply: organization-wide flags and namespace, plus one
 * nested entry per metadata type. Both classes are plain getter and setter pairs with no checks,
 * so callers fill them field by field.
 */
package org.mule.extension.salesforce.internal.service.dto.metadata;

import java.util.List;

public class DescribeMetadataResultDTO {

  private String organizationNamespace;
  private boolean partialSaveAllowed;
  private boolean testRequired;
  /**
   * Null until set; the getter hands back the stored list itself, so changes made through it show
   * in this object.
   */
  private List<DescribeMetadataObjectDTO> metadataObjects;

  public String getOrganizationNamespace() {
    return organizationNamespace;
  }

  public void setOrganizationNamespace(String organizationNamespace) {
    this.organizationNamespace = organizationNamespace;
  }

  public boolean isPartialSaveAllowed() {
    return partialSaveAllowed;
  }

  public void setPartialSaveAllowed(boolean partialSaveAllowed) {
    this.partialSaveAllowed = partialSaveAllowed;
  }

  public boolean isTestRequired() {
    return testRequired;
  }

  public void setTestRequired(boolean testRequired) {
    this.testRequired = testRequired;
  }

  public List<DescribeMetadataObjectDTO> getMetadataObjects() {
    return metadataObjects;
  }

  public void setMetadataObjects(List<DescribeMetadataObjectDTO> metadataObjects) {
    this.metadataObjects = metadataObjects;
  }

  /**
   * Describes one metadata type through its names, directory, suffix and two flags; its fields
   * start null or false except the child names.
   */
  public static class DescribeMetadataObjectDTO {

    /**
     * Starts as an empty array, so reading it before any set gives length zero rather than null;
     * the setter may still store null.
     */
    private String[] childXmlNames = new String[0];
    private String directoryName;
    private boolean inFolder;
    private boolean metaFile;
    private String suffix;
    private String xmlName;

    public String[] getChildXmlNames() {
      return childXmlNames;
    }

    public void setChildXmlNames(String[] childXmlNames) {
      this.childXmlNames = childXmlNames;
    }

    public String getDirectoryName() {
      return directoryName;
    }

    public void setDirectoryName(String directoryName) {
      this.directoryName = directoryName;
    }

    public boolean isInFolder() {
      return inFolder;
    }

    public void setInFolder(boolean inFolder) {
      this.inFolder = inFolder;
    }

    public boolean isMetaFile() {
      return metaFile;
    }

    public void setMetaFile(boolean metaFile) {
      this.metaFile = metaFile;
    }

    public String getSuffix() {
      return suffix;
    }

    public void setSuffix(String suffix) {
      this.suffix = suffix;
    }

    public String getXmlName() {
      return xmlName;
    }

    public void setXmlName(String xmlName) {
      this.xmlName = xmlName;
    }
  }
}
