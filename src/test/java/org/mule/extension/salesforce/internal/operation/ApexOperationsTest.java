package org.mule.extension.salesforce.internal.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.runtime.extension.api.exception.ModuleException;

class ApexOperationsTest {

  private final ApexOperations operations = new ApexOperations();

  @BeforeAll
  static void classes() throws Exception {
    StandIn.apexClass("OpsGreeter", "global class OpsGreeter {\n  webservice static String hello(String n) { return 'hi ' + n; }\n}");
    StandIn.apexClass("OpsAccounts", "@RestResource(urlMapping='/OpsAccounts/*')\nglobal with sharing class OpsAccounts {\n"
        + "  @HttpPost\n  global static String doPost(String name) { return name; }\n}");
  }

  @Test
  void invokeApexSoapMethodCallsTheOperationOfItsClass() throws Exception {
    XMLStreamReader reply = operations.invokeApexSoapMethod(new ApexConfiguration(), StandIn.basic(), "OpsGreeterService||hello",
        XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
            "<hello xmlns=\"http://soap.sforce.com/schemas/class/OpsGreeter\"><n>World</n></hello>")));
    reply.nextTag();
    assertEquals("helloResponse", reply.getLocalName());
    reply.nextTag();
    assertEquals("World", reply.getElementText());
  }

  @Test
  void invokeApexRestMethodFillsTheWildcardAndSendsTheRest() throws Exception {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("OpsAccounts", "001");
    body.put("name", "Acme");
    Map<String, Object> request = new HashMap<>();
    request.put("body", body);
    request.put("queryParams", Collections.singletonMap("q", "x"));
    assertEquals("{method=POST, path=/OpsAccounts/001, parameters={q=x}, body={name=Acme}}",
                 operations.invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(),
                                                 "OpsAccounts||doPost^/OpsAccounts/*^HttpPost^String^String name", request)
                     .toString());
  }

  @Test
  void unknownClassOrMalformedKeyGivesItsErrorType() throws Exception {
    Map<String, Object> request = Collections.singletonMap("body", new HashMap<>());
    ModuleException unknown = assertThrows(ModuleException.class, () -> operations
        .invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(), "doGet^/Nobody/*^HttpGet^String", request));
    assertEquals(SalesforceErrorType.CONNECTIVITY, unknown.getType());
    ModuleException malformed = assertThrows(ModuleException.class, () -> operations
        .invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(), "doGet^/Nobody/*", request));
    assertEquals(SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, malformed.getType());
  }
}
