/*
 * Stores two Apex classes on the server, one with webservice methods and one annotated as a REST
 * resource, then checks the keys and types that the SOAP and REST Apex resolvers derive from them.
 * Keys have two levels, a class or service key with one child per method, and ids() flattens them
 * into sorted strings. Each resolver gets a context built from a new basic connection and an
 * ApexConfiguration wrapped the way the host hands it over.
 */
package org.mule.extension.salesforce.internal.datasense;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.modules.salesforce.groups.ApexSettingsParameters;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.module.extension.internal.runtime.config.LifecycleAwareConfigurationInstance;

class ApexMetadataResolversTest {

  /**
   * Runs once; the classes stay in the shared server store for the rest of the JVM.
   */
  @BeforeAll
  static void classes() throws Exception {
    StandIn.apexClass("ResGreeter", "global class ResGreeter {\n  webservice static String hello(String n) { return n; }\n"
        + "  webservice static void bye() { }\n}");
    StandIn.apexClass("ResAccounts", "@RestResource(urlMapping='/ResAccounts/*')\nglobal with sharing class ResAccounts {\n"
        + "  @HttpGet\n  global static List<Account> doGet() {\n"
        + "    return [SELECT Id FROM Account WHERE Name = :RestContext.request.params.get('n')];\n  }\n"
        + "  @HttpPost\n  global static Result doPost(Account acc, String note) { insert acc; return new Result(); }\n"
        + "  global class Result {\n    public String status;\n    public Integer count { get; set; }\n  }\n}");
  }

  @Test
  void soapKeysNameTheOperationsOfEachClassWsdl() throws Exception {
    ApexSettingsParameters apex = new ApexSettingsParameters();
    // No class named Missing is stored; the expected keys show that it is skipped without failing
    // the call.
    apex.setApexClassNames(asList("ResGreeter", "Missing"));
    MetadataContext context = context(apex);
    ApexSoapMetadataCategoryResolver resolver = new ApexSoapMetadataCategoryResolver();
    Set<MetadataKey> keys = resolver.getKeys(context);
    // SOAP keys name the service as the class name plus Service; both webservice methods appear,
    // the one returning String and the void one.
    assertEquals("[ResGreeterService||bye, ResGreeterService||hello]", ids(keys).toString());
    // SOAP methods get no typed shape: both input and output are any.
    assertEquals("any", resolver.getInputMetadata(context, keys.iterator().next()).toString());
    assertEquals("any", resolver.getOutputType(context, keys.iterator().next()).toString());
  }

  @Test
  void restKeysAndTypesComeFromTheParsedClass() throws Exception {
    ApexSettingsParameters apex = new ApexSettingsParameters();
    apex.setApexClassNames(asList("ResAccounts"));
    MetadataContext context = context(apex);
    ApexRestMetadataCategoryResolver resolver = new ApexRestMetadataCategoryResolver();
    Set<MetadataKey> keys = resolver.getKeys(context);
    // A REST child id joins method, URL mapping, HTTP annotation, return type and parameter list
    // with ^; the angle brackets of the return type are escaped as entities, and doGet ends in ^
    // because it has no parameters.
    assertEquals("[ResAccounts||doGet^/ResAccounts/*^HttpGet^List&lt;Account&gt;^,"
        + " ResAccounts||doPost^/ResAccounts/*^HttpPost^Result^Account acc, String note]", ids(keys).toString());
    // Each key is picked by its only child; doPost is then simply the other key, which relies on
    // there being exactly two.
    MetadataKey doGet = keys.stream().filter(key -> key.getChilds().iterator().next().getId().startsWith("doGet")).findFirst().get();
    MetadataKey doPost = keys.stream().filter(key -> key != doGet).findFirst().get();
    // The input of both methods starts with a URLParameters object holding an entry named after
    // the class.
    assertEquals("object id=URLParameters\n  ResAccounts: any", resolver.getInputMetadata(context, doGet).toString());
    // The List<Account> return becomes an array of Account-shaped objects; only the leading fields
    // are checked.
    assertTrue(resolver.getOutputType(context, doGet).toString()
        .startsWith("object\n  #0: array of object id=doGetOutput\n    Id: string\n    Name: string\n"));
    // the sObject-typed parameter is described by its type, Account, not by its name
    String input = resolver.getInputMetadata(context, doPost).toString();
    assertTrue(input.startsWith("object id=URLParameters\n  ResAccounts: any\n  #1: object id=acc\n    Id: string\n"), input);
    assertTrue(input.endsWith("\n  #2: object id=note"), input);
    // Result is a class nested in the Apex body; both its plain field and its property become
    // members, though as untyped objects.
    assertEquals("object\n  #0: object id=doPostOutput label=Result\n    #0: object id=status\n    #1: object id=count",
                 resolver.getOutputType(context, doPost).toString());
  }

  /**
   * The TreeSet sorts the joined ids, so the assertions do not depend on the order of the
   * resolver's set.
   */
  private static Set<String> ids(Set<MetadataKey> keys) {
    Set<String> ids = new TreeSet<>();
    for (MetadataKey key : keys) {
      for (MetadataKey child : key.getChilds()) {
        ids.add(key.getId() + "||" + child.getId());
      }
    }
    return ids;
  }

  /** What the host hands a resolver: the connection, and the configuration instance of the Apex configuration. */
  private static MetadataContext context(ApexSettingsParameters apex) throws Exception {
    // The configuration goes into a LifecycleAwareConfigurationInstance inside an Optional, as
    // resolvers receive it from the host; each call opens a new basic connection.
    ApexConfiguration configuration = new ApexConfiguration();
    configuration.setApexParameters(apex);
    return StandIn.metadataContext(StandIn.basic(), Optional.of(new LifecycleAwareConfigurationInstance(configuration)));
  }
}
