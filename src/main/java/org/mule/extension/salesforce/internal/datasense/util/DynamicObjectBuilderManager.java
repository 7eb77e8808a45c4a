/*
 * Adds field definitions to one shared ObjectTypeBuilder, with one addAs method per kind of
 * described field, each keyed by the field's name. getMetadata then builds the object type from
 * whatever has been added, so callers add every field first. Reference fields add the field itself
 * and, for custom fields, a nested relationship object whose contents come from a FieldFinder
 * lookup on the referenced type.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.List;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;

/**
 * This class exists in order to enrich the dynamic metadatatype to be returned by the Java SDK API with
 * the correct field definition.
 */

public class DynamicObjectBuilderManager {

  /**
   * Key of the string field put into every nested relationship object.
   */
  private static final String OBJECT_TYPE_FIELD = "type";

  /**
   * Target of every addAs method; nested builders from addComplexElement and the relationship
   * objects also live under it.
   */
  private ObjectTypeBuilder dynamicObjectBuilder;
  private FieldFinder fieldFinder;

  public DynamicObjectBuilderManager(FieldFinder fieldFinder, ObjectTypeBuilder dynamicObjectBuilder) {
    this.dynamicObjectBuilder = dynamicObjectBuilder;
    this.fieldFinder = fieldFinder;
  }

  public void addAsString(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .value()
        .stringType();
  }

  public void addAsEnum(DescribeSObjectDTO.FieldDTO field) {
    // The string type also gets an id equal to the field's name.
    StringTypeBuilder enumMetaDataBuilder = dynamicObjectBuilder
        .addField()
        .key(field.getName())
        .value()
        .stringType()
        .id(field.getName());
    // With no picklist entries the field stays a plain string; otherwise the entry values are
    // copied in list order, so entries Hot and Cold give an enum of those two.
    if (field.getPicklistValues().size() != 0) {
      String[] values = new String[field.getPicklistValues().size()];

      int i = 0;
      for (DescribeSObjectDTO.FieldDTO.PickListEntryDTO picklistEntry : field.getPicklistValues()) {
        values[i] = picklistEntry.getValue();
        i++;
      }

      enumMetaDataBuilder.enumOf(values);
    }
  }

  public void addAsPojo(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .value()
        .anyType();
  }

  /**
   * The address becomes a nested object with nine subfields: latitude and longitude are numbers
   * and the rest are strings.
   */
  public void addAsAddress(DescribeSObjectDTO.FieldDTO field) {
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField()
        .key(field.getName())
        .value()
        .objectType();

    addressBuilder.addField().key("city").value().stringType();
    addressBuilder.addField().key("country").value().stringType();
    addressBuilder.addField().key("countryCode").value().stringType();
    addressBuilder.addField().key("latitude").value().numberType();
    addressBuilder.addField().key("longitude").value().numberType();
    addressBuilder.addField().key("postalCode").value().stringType();
    addressBuilder.addField().key("state").value().stringType();
    addressBuilder.addField().key("stateCode").value().stringType();
    addressBuilder.addField().key("street").value().stringType();
  }

  public void addAsReference(DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    List<String> referencesTo = field.getReferenceTo();

    // A null target list adds nothing; otherwise addReferenceTo runs once per referenced type, in
    // list order.
    if (referencesTo != null) {
      for (String aReferenceTo : referencesTo) {
        addReferenceTo(field, aReferenceTo);
      }
    }
  }

  private void addReferenceTo(DescribeSObjectDTO.FieldDTO field, String referenceTo) throws SalesforceException {
    // The reference field itself is added according to its own type, into the top-level builder.
    addSimpleTypeFields(dynamicObjectBuilder, field);

    if (field.isCustom()) {
      // Looks up a field with the same name as the reference field in the referenced type; if the
      // finder throws, no relationship object is added for this target. For custom field X__c
      // pointing at type T with relationship name X__r, the result holds X__c and an X__r object
      // with type and T's X__c.
      DescribeSObjectDTO.FieldDTO lookupField = fieldFinder.find(referenceTo, field.getName());
      ObjectTypeBuilder relationshipBuilder = dynamicObjectBuilder.addField()
          .key(field.getRelationshipName())
          .value()
          .objectType();

      relationshipBuilder.addField().key(OBJECT_TYPE_FIELD).value().stringType();
      addSimpleTypeFields(relationshipBuilder, lookupField);
    }
  }

  /**
   * The parameter shadows the field, so this writes into whichever builder is passed, the top
   * level or a relationship object.
   */
  private void addSimpleTypeFields(ObjectTypeBuilder dynamicObjectBuilder, DescribeSObjectDTO.FieldDTO field) {
    DescribeSObjectDTO.FieldDTO.FieldTypeDTO fieldType = field.getType();

    switch (fieldType) {
      case BOOLEAN:
        dynamicObjectBuilder.addField().key(field.getName()).value().booleanType();
        break;
      // Both DOUBLE and INTEGER map to the same number type.
      case DOUBLE:
        dynamicObjectBuilder.addField().key(field.getName()).value().numberType();
        break;
      case INTEGER:
        dynamicObjectBuilder.addField().key(field.getName()).value().numberType();
        break;
      case STRING:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType();
        break;
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType();
        break;
      case ANY_TYPE:
        dynamicObjectBuilder.addField().key(field.getName()).value().anyType();
        break;
      case DATE:
        dynamicObjectBuilder.addField().key(field.getName()).value().dateType();
        break;
      case DATETIME:
        dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType();
        break;
      // Any type not listed above is described as a string.
      default:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType();
    }
  }

  public void addAsList(DescribeSObjectDTO.FieldDTO field) {
    // A separate builder with the Java type loader supplies the string element type of the array.
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    dynamicObjectBuilder.addField().key(field.getName()).value()
        .arrayType()
        .of(typeBuilder.stringType());
  }

  public MetadataType getMetadata() {
    // Builds from the builder's current state, so fields added after this call are not in the
    // returned type.
    return dynamicObjectBuilder.build();
  }

  public void addAsDouble(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().numberType();
  }

  public void addAsInteger(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().numberType();
  }

  public void addAsDate(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().dateType();
  }

  public void addAsDateTime(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType();
  }

  public void addAsBoolean(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().booleanType();
  }

  /**
   * Unlike addAsAddress, a location holds only the two number subfields.
   */
  public void addAsLocation(DescribeSObjectDTO.FieldDTO field) {
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField()
        .key(field.getName())
        .value()
        .objectType();
    addressBuilder.addField().key("latitude").value().numberType();
    addressBuilder.addField().key("longitude").value().numberType();
  }

  /**
   * Returns the nested builder so the caller can add subfields; they become part of the type
   * getMetadata builds.
   */
  public ObjectTypeBuilder addComplexElement(String elementName) {
    return dynamicObjectBuilder.addField()
        .key(elementName)
        .value()
        .objectType();
  }
}
