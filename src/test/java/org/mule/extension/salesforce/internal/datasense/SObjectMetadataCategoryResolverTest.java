/*
 * Runs the sObject and Metadata API resolvers over one shared basic connection and checks their
 * keys and the object types built from the server's descriptions. The same type is expected from
 * the input, output and entity methods.
 */
package org.mule.extension.salesforce.internal.datasense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;

class SObjectMetadataCategoryResolverTest {

  /**
   * Built once in connect() and shared by every test; config is null, so the context reports an
   * empty config.
   */
  private static MetadataContext context;

  @BeforeAll
  static void connect() throws Exception {
    context = StandIn.metadataContext(StandIn.basic(), null);
  }

  @Test
  void keysAreTheSObjectTypes() throws Exception {
    SObjectMetadataCategoryResolver resolver = new SObjectMetadataCategoryResolver();
    Set<MetadataKey> keys = resolver.getKeys(context);

    assertTrue(keys.stream().anyMatch(key -> key.getId().equals("Account") && key.getDisplayName().equals("Account")));
    // The entity keys must match the regular keys in count.
    assertEquals(keys.size(), resolver.getEntityKeys(context).size());
  }

  @Test
  void typesComeFromTheDescription() throws Exception {
    SObjectMetadataCategoryResolver resolver = new SObjectMetadataCategoryResolver();
    MetadataKey account = MetadataKeyBuilder.newKey("Account").build();
    String input = resolver.getInputMetadata(context, account).toString();

    // Fields keep the order of the description: Type becomes a string enum of its picklist values,
    // and the address becomes an object with its parts.
    assertTrue(input.startsWith("object id=Account\n  Id: string\n  Name: string\n"), input);
    assertTrue(input.contains("\n  Type: string id=Type enum=[Prospect, Customer, Partner]\n  AnnualRevenue: number\n"
        + "  NumberOfEmployees: number\n  Active__c: boolean\n"), input);
    assertTrue(input.contains("\n  BillingAddress: object\n    city: string\n"), input);
    // fieldsToNull comes last, after every described field.
    assertTrue(input.endsWith("\n  CreatedDate: dateTime\n  LastModifiedDate: dateTime\n  fieldsToNull: array of string"), input);
    // Input, output and entity metadata must print identically.
    assertEquals(input, resolver.getOutputType(context, account).toString());
    assertEquals(input, resolver.getEntityMetadata(context, "Account").toString());
  }

  @Test
  void metadataTypesAreTheMetadataApiClasses() throws Exception {
    MetadataCategoryResolver resolver = new MetadataCategoryResolver();

    assertTrue(resolver.getKeys(context).stream()
        .anyMatch(key -> key.getId().equals("CustomObject") && key.getDisplayName().equals("Custom Object (CustomObject)")));
    String type = resolver.getInputMetadata(context, MetadataKeyBuilder.newKey("CustomObject").build()).toString();
    assertTrue(type.contains("\n  fullName: string"), type);
    assertEquals(type, resolver.getOutputType(context, MetadataKeyBuilder.newKey("CustomObject").build()).toString());
  }
}
