/*
 * Stores a SOAP Apex class, a REST Apex class and one account on the server, then calls them
 * through ApexOperations. The SOAP call reads the account back by its number, the REST calls read
 * it by id and create another, and malformed requests or a bad session fail with specific
 * exceptions.
 */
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
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.extension.api.exception.ModuleException;

class ApexOperationsTest {

  /**
   * A REST method key with method, URL mapping, HTTP annotation and return type, and no parameter
   * list.
   */
  private static final String GET = "doGet^/OpsAccounts/*^HttpGet^Account";
  private final ApexOperations operations = new ApexOperations();
  private static String accountId;

  @BeforeAll
  static void classes() throws Exception {
    StandIn.apexClass("OpsDirectory", "global class OpsDirectory {\n"
        + "  webservice static Account byNumber(String accountNumber) {\n"
        + "    return [SELECT Id, Name FROM Account WHERE AccountNumber = :accountNumber];\n  }\n}");
    StandIn.apexClass("OpsAccounts", "@RestResource(urlMapping='/OpsAccounts/*')\nglobal with sharing class OpsAccounts {\n"
        + "  @HttpGet\n  global static Account doGet() {\n"
        + "    return [SELECT Id, Name FROM Account WHERE Id = :RestContext.request.params.get('id')];\n  }\n"
        + "  @HttpPost\n  global static Account doPost(String name, String accountNumber) {\n"
        + "    Account acc = new Account(Name = name, AccountNumber = accountNumber);\n    insert acc;\n    return acc;\n  }\n}");
    Map<String, Object> account = new LinkedHashMap<>();
    account.put("Name", "Ops Co");
    account.put("AccountNumber", "OPS-1");
    accountId = StandIn.server().store().insert("Account", account);
  }

  @Test
  void invokeApexSoapMethodAnswersFromTheRecords() throws Exception {
    // The key names the service and method as ClassService||method, and the request element uses
    // the class's SOAP namespace.
    XMLStreamReader reply = operations.invokeApexSoapMethod(new ApexConfiguration(), StandIn.basic(), "OpsDirectoryService||byNumber",
        XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
            "<byNumber xmlns=\"http://soap.sforce.com/schemas/class/OpsDirectory\"><accountNumber>OPS-1</accountNumber></byNumber>")));
    // nextTag skips whitespace to the next tag: first the response element, then the result
    // wrapper, then its first child; getElementText leaves the reader on that child's end tag, so
    // one more nextTag reaches the name.
    reply.nextTag();
    assertEquals("byNumberResponse", reply.getLocalName());
    reply.nextTag();
    reply.nextTag();
    assertEquals(accountId, reply.getElementText());
    reply.nextTag();
    assertEquals("Ops Co", reply.getElementText());
  }

  @Test
  void invokeApexRestMethodReadsAndCreatesAccounts() throws Exception {
    Map<String, Object> get = new HashMap<>();
    // A body is needed even for GET, and an empty map satisfies it; the id travels as a query
    // parameter that the Apex code reads.
    get.put("body", new HashMap<>());
    get.put("queryParams", Collections.singletonMap("id", accountId));
    assertEquals("Ops Co", operations.invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(), GET, get).get("Name"));

    Map<String, Object> body = new LinkedHashMap<>();
    body.put("name", "Posted Co");
    body.put("accountNumber", "OPS-2");
    // The body keys match the parameter names in the key; the created record is checked in the
    // store, not only in the reply.
    Map<String, Object> created = operations.invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(),
        "OpsAccounts||doPost^/OpsAccounts/*^HttpPost^Account^String name, String accountNumber", Collections.singletonMap("body", body));
    assertEquals("OPS-2", StandIn.server().store().get((String) created.get("Id")).get("AccountNumber"));
  }

  @Test
  void aRequestWithoutBodyAMalformedKeyOrABadSessionIsRefused() throws Exception {
    // A missing body gives a NullPointerException with this message.
    assertEquals("Request's body cannot be null.", assertThrows(NullPointerException.class, () -> operations
        .invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(), GET, new HashMap<>())).getMessage());
    // This call also has no body yet fails on the key instead, so the key's structure is checked
    // before the body.
    ModuleException malformed = assertThrows(ModuleException.class, () -> operations
        .invokeApexRestMethod(new ApexConfiguration(), StandIn.basic(), "doGet^/OpsAccounts/*", new HashMap<>()));
    assertEquals(SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA, malformed.getType());
    SOAPConnection expired = StandIn.basic();
    // Only this connection's config changes; each basic() call makes a new connection, so other
    // tests keep valid sessions.
    expired.getPartnerConnection().getConfig().setSessionId("expired");
    ModuleException refused = assertThrows(ModuleException.class, () -> operations
        .invokeApexRestMethod(new ApexConfiguration(), expired, GET, Collections.singletonMap("body", new HashMap<>())));
    // An unknown session id surfaces as CONNECTIVITY, not INVALID_SESSION.
    assertEquals(SalesforceErrorType.CONNECTIVITY, refused.getType());
  }
}
