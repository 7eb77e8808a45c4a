/*
 * Describes one sObject type by name and label, with its fields. Each field has a type string, a
 * custom flag, and relationship data (a relationship name and the list of types it references).
 * Each field also lists its picklist entries as value and label pairs. Example.java prints each
 * field's name, so getFields must be set before it is read there.
 */
package org.mule.extension.salesforce.api.metadata;

import java.util.List;

/**
 * The description of one sObject type: its name, label and fields.
 */
public class DescribeSObject {

  private String name;
  private String label;
  private List<Field> fields;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public List<Field> getFields() {
    return fields;
  }

  public void setFields(List<Field> fields) {
    this.fields = fields;
  }

  /**
   * Static nested class, so fields can be built without an enclosing description.
   */
  public static class Field {

    private String name;
    private String label;
    /** The field type, e.g. STRING, INTEGER or REFERENCE. */
    private String type;
    /**
     * A primitive, so an unset field reads as standard, not custom.
     */
    private boolean custom;
    /**
     * Together with referenceTo, describes the relationship of a field; nothing links it to the
     * type string.
     */
    private String relationshipName;
    /**
     * A list, since one field may reference more than one sObject type.
     */
    private List<String> referenceTo;
    /**
     * Null until set; nothing requires it to be filled only for picklist types.
     */
    private List<PickListEntry> picklistValues;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public boolean isCustom() {
      return custom;
    }

    public void setCustom(boolean custom) {
      this.custom = custom;
    }

    public String getRelationshipName() {
      return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
      this.relationshipName = relationshipName;
    }

    public List<String> getReferenceTo() {
      return referenceTo;
    }

    public void setReferenceTo(List<String> referenceTo) {
      this.referenceTo = referenceTo;
    }

    public List<PickListEntry> getPicklistValues() {
      return picklistValues;
    }

    public void setPicklistValues(List<PickListEntry> picklistValues) {
      this.picklistValues = picklistValues;
    }
  }

  /**
   * The stored value and the label shown for it are kept apart.
   */
  public static class PickListEntry {

    private String value;
    private String label;

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }
  }
}
