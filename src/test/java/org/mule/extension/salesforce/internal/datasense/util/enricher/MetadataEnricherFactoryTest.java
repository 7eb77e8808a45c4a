/*
 * Feeds hand-built field descriptions through the input and output enricher factories into a
 * DynamicObjectBuilderManager for an Account object, then compares the printed type. A FieldFinder
 * that records every lookup shows when a factory has to resolve a field of a related object.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.datasense.util.FieldFinder;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO.FieldTypeDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO.PickListEntryDTO;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.java.api.JavaTypeLoader;

class MetadataEnricherFactoryTest {

  /**
   * JUnit Jupiter creates one instance per test method, so each test starts with an empty list.
   */
  private final List<String> lookups = new ArrayList<>();

  @Test
  void eachFieldTypeGetsItsShape() {
    PickListEntryDTO prospect = new PickListEntryDTO();
    prospect.setValue("Prospect");
    FieldDTO type = field("Type", FieldTypeDTO.PICKLIST);
    type.setPicklistValues(asList(prospect));
    FieldDTO owner = field("OwnerId", FieldTypeDTO.REFERENCE);
    owner.setReferenceTo(asList("User"));

    // Boolean becomes boolean; currency, percent and integer become number; date and datetime keep
    // their kinds; address and location become fixed objects of their parts; a complex value
    // becomes any; a text area and a standard reference become string.
    assertEquals("object id=Account\n  Type: string id=Type enum=[Prospect]\n  Active: boolean\n  Revenue: number\n"
        + "  Share: number\n  Count: number\n  Day: date\n  At: dateTime\n"
        + "  Home: object\n    city: string\n    country: string\n    countryCode: string\n    latitude: number\n"
        + "    longitude: number\n    postalCode: string\n    state: string\n    stateCode: string\n    street: string\n"
        + "  Spot: object\n    latitude: number\n    longitude: number\n  Blob: any\n  Note: string\n  OwnerId: string",
                 build(new InputMetadataEnricherFactoryCreator(null), type, field("Active", FieldTypeDTO.BOOLEAN),
                       field("Revenue", FieldTypeDTO.CURRENCY), field("Share", FieldTypeDTO.PERCENT),
                       field("Count", FieldTypeDTO.INTEGER), field("Day", FieldTypeDTO.DATE),
                       field("At", FieldTypeDTO.DATETIME), field("Home", FieldTypeDTO.ADDRESS),
                       field("Spot", FieldTypeDTO.LOCATION), field("Blob", FieldTypeDTO.COMPLEXVALUE),
                       field("Note", FieldTypeDTO.TEXTAREA), owner));
    // No field here needed a lookup, so the standard reference OwnerId stays a plain string.
    assertEquals(asList(), lookups);
  }

  @Test
  void customReferenceIsSetThroughItsRelationshipOnInputOnly() {
    FieldDTO parent = field("Parent__c", FieldTypeDTO.REFERENCE);
    parent.setCustom(true);
    parent.setReferenceTo(asList("Account"));
    parent.setRelationshipName("Parent__r");

    // A custom reference with a relationship name also gets, on input, a relationship object
    // holding a type and the field that the finder returns.
    assertEquals("object id=Account\n  Parent__c: string\n  Parent__r: object\n    type: string\n    Parent__c: string",
                 build(new InputMetadataEnricherFactoryCreator(null), parent));
    // The finder was asked for exactly one field, Parent__c on Account.
    assertEquals(asList("Account.Parent__c"), lookups);
    // On output the same field stays a plain string, with no relationship object.
    assertEquals("object id=Account\n  Parent__c: string", build(new OutputMetadataEnricherFactoryCreator(null), parent));
  }

  /**
   * The creator parameter is typed as Object and dispatched with instanceof; anything that is not
   * an input creator is cast to the output creator, so other types fail with ClassCastException.
   */
  private String build(Object creator, FieldDTO... fields) {
    // Records each lookup as class.field and answers with a plain string field of the requested
    // name.
    FieldFinder finder = (className, fieldName) -> {
      lookups.add(className + "." + fieldName);
      return field(fieldName, FieldTypeDTO.STRING);
    };
    DynamicObjectBuilderManager manager =
        new DynamicObjectBuilderManager(finder, new BaseTypeBuilder(JavaTypeLoader.JAVA).objectType().id("Account"));
    MetadataEnricherFactory factory = creator instanceof InputMetadataEnricherFactoryCreator
        ? ((InputMetadataEnricherFactoryCreator) creator).createMetadataEnricherFactory(manager, "Account", 0)
        : ((OutputMetadataEnricherFactoryCreator) creator).createMetadataEnricherFactory(manager, "Account", 0);
    for (FieldDTO field : fields) {
      // Each field gets its own enricher, which writes into the shared manager, so the printed
      // order follows the order of the arguments.
      factory.createMetadataEnricher(field).enrich();
    }
    return manager.getMetadata().toString();
  }

  private static FieldDTO field(String name, FieldTypeDTO type) {
    FieldDTO field = new FieldDTO();
    field.setName(name);
    field.setType(type);
    return field;
  }
}
