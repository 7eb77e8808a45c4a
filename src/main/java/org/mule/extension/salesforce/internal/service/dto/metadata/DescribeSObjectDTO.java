/*
 * Describes an sObject type as a list of FieldDTO, each with a FieldTypeDTO type and, for
 * picklists, its entries. fromValue maps the service's type names onto the enum, and
 * setPicklistValues keeps the entry list non-null.
 */
package org.mule.extension.salesforce.internal.service.dto.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of one sObject type: its name, label and fields.
 */
public class DescribeSObjectDTO {

  private String name;
  private String label;
  private List<FieldDTO> fields;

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

  public List<FieldDTO> getFields() {
    return fields;
  }

  public void setFields(List<FieldDTO> fields) {
    this.fields = fields;
  }

  /**
   * One field of the type; relationshipName and referenceTo go with reference fields, naming the
   * relationship and the types it can point to.
   */
  public static class FieldDTO {

    private String name;
    private String label;
    private FieldTypeDTO type;
    /**
     * True for a field added to the type rather than one it comes with.
     */
    private boolean custom;
    private String relationshipName;
    private List<String> referenceTo;
    /** Never null: a field with no picklist has an empty list. */
    private List<PickListEntryDTO> picklistValues = new ArrayList<>();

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

    public FieldTypeDTO getType() {
      return type;
    }

    public void setType(FieldTypeDTO type) {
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

    public List<PickListEntryDTO> getPicklistValues() {
      return picklistValues;
    }

    public void setPicklistValues(List<PickListEntryDTO> picklistValues) {
      // setPicklistValues(null) leaves a new empty list; any other list is stored as given, so
      // later changes to it show through the getter.
      this.picklistValues = picklistValues == null ? new ArrayList<>() : picklistValues;
    }

    /**
     * The field types of the service; the WSDL names them in lower case, "int" and "anyType"
     * aside.
     */
    public enum FieldTypeDTO {
      STRING, PICKLIST, MULTIPICKLIST, COMBOBOX, REFERENCE, BASE64, BOOLEAN, CURRENCY, TEXTAREA, INTEGER, DOUBLE, PERCENT,
      PHONE, ID, DATE, DATETIME, TIME, URL, EMAIL, ENCRYPTEDSTRING, DATACATEGORYGROUPREFERENCE, LOCATION, ADDRESS, ANY_TYPE,
      COMPLEXVALUE;

      public static FieldTypeDTO fromValue(String value) {
        // "int" gives INTEGER and "anyType" gives ANY_TYPE; other names are upper-cased, so
        // "datetime" gives DATETIME. A name with no constant, such as "json", makes valueOf throw
        // IllegalArgumentException, and null throws NullPointerException.
        return "int".equals(value) ? INTEGER : "anyType".equals(value) ? ANY_TYPE : valueOf(value.toUpperCase());
      }
    }

    /**
     * One picklist entry: value is what a record stores, label what users see.
     */
    public static class PickListEntryDTO {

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
}
