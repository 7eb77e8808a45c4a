/*
 * Runs MetadataOperations: describing one sObject and the global list, creating and updating
 * ApexClass metadata given as maps, and deploying a zip built in memory. The last test checks the
 * error type of each kind of failure. The connection is made once in connect() before any test,
 * and deployments are checked in the Store of StandIn.server().
 */
package org.mule.extension.salesforce.internal.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeSObject;
import org.mule.extension.salesforce.api.metadata.SaveResult;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.extension.api.exception.ModuleException;

class MetadataOperationsTest {

  private static final MetadataOperations OPS = new MetadataOperations();
  private static final MetadataConfiguration CONFIG = new MetadataConfiguration();
  private static SOAPConnection connection;

  @BeforeAll
  static void connect() throws Exception {
    connection = StandIn.basic();
  }

  /**
   * Builds one ApexClass described by fullName and a Double apiVersion, wrapped in a
   * single-element list because the metadata calls take lists.
   */
  private static List<Map<String, Object>> apexClass(String name) {
    Map<String, Object> apexClass = new HashMap<>();
    apexClass.put("fullName", name);
    apexClass.put("apiVersion", 39.0);
    return Collections.singletonList(apexClass);
  }

  /**
   * Reads the arguments as entry-name/content pairs. The zip is closed by the try block before its
   * bytes are read, because ZipOutputStream writes the archive's central directory only on close.
   */
  private static DeployMetadataRequest zip(String... namesAndContents) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndContents[i]));
        zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    DeployMetadataRequest request = new DeployMetadataRequest();
    request.setStream(new ByteArrayInputStream(bytes.toByteArray()));
    return request;
  }

  @Test
  void describeSobjectNamesFieldTypes() {
    DescribeSObject account = OPS.describeSobject(CONFIG, connection, "Account", new RequestHeaders());
    assertEquals("Account", account.getName());
    Map<String, String> types = new HashMap<>();
    // Indexes the fields by name so that single types can be checked; the types come back as
    // upper-case names.
    account.getFields().forEach(field -> types.put(field.getName(), field.getType()));
    assertEquals("BOOLEAN", types.get("Active__c"));
    assertEquals("INTEGER", types.get("NumberOfEmployees"));
  }

  @Test
  void describeGlobalListsTypes() {
    assertTrue(OPS.describeGlobal(CONFIG, connection, new RequestHeaders()).getSobjects().stream()
        .anyMatch(type -> type.getName().equals("Lead")));
  }

  @Test
  void createMetadata() throws Exception {
    SaveResult result = OPS.createMetadata(CONFIG, connection, "ApexClass", apexClass("Created")).get(0);
    assertTrue(result.isSuccess());
    assertEquals("Created", result.getFullName());
  }

  @Test
  void updateMetadata() throws Exception {
    OPS.createMetadata(CONFIG, connection, "ApexClass", apexClass("Updated"));
    // Updating a class created just above succeeds, but updating a name that was never created
    // returns a failed result with INVALID_CROSS_REFERENCE_KEY instead of throwing.
    assertTrue(OPS.updateMetadata(CONFIG, connection, "ApexClass", apexClass("Updated")).get(0).isSuccess());
    SaveResult missing = OPS.updateMetadata(CONFIG, connection, "ApexClass", apexClass("Missing")).get(0);
    assertFalse(missing.isSuccess());
    assertEquals("INVALID_CROSS_REFERENCE_KEY", missing.getErrors().get(0).getStatusCode());
  }

  @Test
  void deployMetadata() throws Exception {
    // The zip holds src/package.xml and one class file, and the class body must show up as the
    // Body of an ApexClass record.
    OPS.deployMetadata(CONFIG, connection, zip("src/package.xml", "<Package/>", "src/classes/Deployed.cls", "public class Deployed {}"));
    assertTrue(StandIn.server().store().records("ApexClass").values().stream()
        .anyMatch(record -> "public class Deployed {}".equals(record.get("Body"))));
  }

  @Test
  void failuresCarryTheirErrorTypes() throws Exception {
    ModuleException e = assertThrows(ModuleException.class,
        () -> OPS.describeSobject(CONFIG, connection, "Nothing", new RequestHeaders()));
    assertEquals(SalesforceErrorType.INVALID_REQUEST_DATA, e.getType());
    // A zip with only an empty class file and no src/package.xml fails with the ASYNC error type.
    e = assertThrows(ModuleException.class, () -> OPS.deployMetadata(CONFIG, connection, zip("src/classes/A.cls", "")));
    assertEquals(SalesforceErrorType.ASYNC, e.getType());
    e = assertThrows(ModuleException.class, () -> OPS.createMetadata(CONFIG, connection, "Nothing", apexClass("X")));
    assertEquals(SalesforceErrorType.INVALID_REQUEST_DATA, e.getType());
    SOAPConnection expired = StandIn.basic();
    // Replacing the session header makes describeGlobal fail as INVALID_SESSION.
    expired.getPartnerConnection().setSessionHeader("expired");
    e = assertThrows(ModuleException.class, () -> OPS.describeGlobal(CONFIG, expired, new RequestHeaders()));
    assertEquals(SalesforceErrorType.INVALID_SESSION, e.getType());
  }
}
