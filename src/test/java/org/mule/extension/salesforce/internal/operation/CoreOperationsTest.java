/*
 * Runs CoreOperations' record calls (create, update, upsert, merge, delete, retrieve and lead
 * conversion) over connections from StandIn and reads each outcome straight from the Store. The
 * connection and store are static and are set once in connect(), so all tests share one Store;
 * each test makes the records it needs with account() or store.insert and checks them by id. Other
 * tests cover error types, the clearNullFields setting on a connection and per call, loading the
 * mapping file from a jar on the context class loader, and connections built by StandIn.jwt(),
 * saml() and oauthUserPass().
 */
package org.mule.extension.salesforce.internal.operation;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.SaveResult;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.core.MergeResult;
import org.mule.extension.salesforce.api.core.UpsertResult;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.modules.salesforce.groups.InformationGroupWithId;
import org.mule.modules.salesforce.groups.InformationParameters;
import org.mule.modules.salesforce.groups.MergeSObjectFieldMappingParameters;
import org.mule.modules.salesforce.groups.SObjectFieldMappingParameters;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;

import standin.crm.Store;

class CoreOperationsTest {

  /**
   * These values are shared by every test; NONE is a RequestHeaders with nothing set.
   */
  private static final CoreOperations OPS = new CoreOperations();
  private static final CoreConfiguration CONFIG = new CoreConfiguration();
  private static final RequestHeaders NONE = new RequestHeaders();
  private static SOAPConnection connection;
  private static Store store;

  @BeforeAll
  static void connect() throws Exception {
    connection = StandIn.basic();
    store = StandIn.server().store();
  }

  /**
   * Reads the arguments as name/value pairs, so record("Name", "X") gives {Name=X}; null values
   * are kept, a repeated name keeps its last value, and an odd count fails on the last pair.
   */
  private static Map<String, Object> record(Object... fieldsAndValues) {
    Map<String, Object> record = new HashMap<>();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      record.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    return record;
  }

  /**
   * Only the sObject type is set on the information group.
   */
  private static InformationParameters type(String type) {
    InformationParameters information = new InformationParameters();
    information.setType(type);
    return information;
  }

  /**
   * Wraps one record as the field mapping that the single-record operations take.
   */
  private static SObjectFieldMappingParameters single(Map<String, Object> record) {
    SObjectFieldMappingParameters fieldMappings = new SObjectFieldMappingParameters();
    fieldMappings.setObjects(record);
    return fieldMappings;
  }

  /**
   * Creates one Account through createSingle and asserts it succeeded before returning the new id.
   * It takes the connection as an argument so that tests can pass an expired, a class-loader-bound
   * or an OAuth connection.
   */
  private static String account(SOAPConnection connection, String name) {
    SaveResult result = OPS.createSingle(CONFIG, connection, type("Account"), single(record("Name", name)), NONE);
    assertTrue(result.isSuccess());
    return result.getId();
  }

  /**
   * Passes only when the call throws ModuleException and that exception's type equals the given
   * one.
   */
  private static void assertError(SalesforceErrorType type, Executable call) {
    assertEquals(type, assertThrows(ModuleException.class, call).getType());
  }

  @Test
  void create() {
    List<SaveResult> results = OPS.create(CONFIG, connection, type("Account"),
                                          asList(record("Name", "Created"), record("AccountNumber", "no name")), NONE);
    assertEquals("Created", store.get(results.get(0).getId()).get("Name"));
    // The second record has no Name and fails on its own, without an exception, while the first is
    // still saved.
    assertFalse(results.get(1).isSuccess());
    assertEquals("REQUIRED_FIELD_MISSING", results.get(1).getErrors().get(0).getStatusCode());
  }

  @Test
  void createSingle() {
    assertEquals("Single", store.get(account(connection, "Single")).get("Name"));
  }

  @Test
  void update() {
    String id = account(connection, "Before");
    assertTrue(OPS.update(CONFIG, connection, type("Account"), singletonList(record("Id", id, "Name", "After")), NONE).get(0)
        .isSuccess());
    assertEquals("After", store.get(id).get("Name"));
  }

  @Test
  void updateSingle() {
    String id = account(connection, "Before");
    assertTrue(OPS.updateSingle(CONFIG, connection, type("Account"), single(record("Id", id, "Name", "After")), NONE).isSuccess());
    assertEquals("After", store.get(id).get("Name"));
  }

  @Test
  void upsert() {
    InformationGroupWithId information = new InformationGroupWithId();
    information.setType("Account");
    information.setExternalIdFieldName("External_Id__c");
    List<Map<String, Object>> records = singletonList(record("External_Id__c", "EXT-1", "Name", "Upserted"));
    // The same record list is sent twice: the first call creates EXT-1 and the second finds it by
    // External_Id__c and updates it, keeping the same id.
    UpsertResult created = OPS.upsert(CONFIG, connection, information, records, NONE).get(0);
    UpsertResult updated = OPS.upsert(CONFIG, connection, information, records, NONE).get(0);
    assertTrue(created.isCreated());
    assertFalse(updated.isCreated());
    assertEquals(created.getId(), updated.getId());
  }

  @Test
  void merge() throws Exception {
    String master = account(connection, "Master");
    String duplicate = account(connection, "Duplicate");
    // A Contact is linked to the duplicate so that the merge has a related record to move, which
    // updatedRelatedIds then reports.
    String contact = store.insert("Contact", record("LastName", "Related", "AccountId", duplicate));
    MergeSObjectFieldMappingParameters masterRecord = new MergeSObjectFieldMappingParameters();
    masterRecord.setObjects(record("Id", master, "Name", "Merged"));
    // The fields in masterRecord are written to the master, so its Name becomes "Merged", and the
    // duplicate is removed.
    MergeResult result = OPS.merge(CONFIG, connection, type("Account"), masterRecord, singletonList(duplicate), NONE);
    assertEquals(singletonList(duplicate), result.getMergedRecordIds());
    assertEquals(singletonList(contact), result.getUpdatedRelatedIds());
    assertEquals("Merged", store.get(master).get("Name"));
    assertNull(store.get(duplicate));
  }

  @Test
  void delete() {
    String id = account(connection, "Deleted");
    assertTrue(OPS.delete(CONFIG, connection, singletonList(id), NONE).get(0).isSuccess());
    assertNull(store.get(id));
  }

  @Test
  void retrieve() {
    String id = account(connection, "Retrieved");
    String deleted = account(connection, "Gone");
    // Deleting first gives retrieve an id that no longer resolves, placed ahead of the live one.
    OPS.delete(CONFIG, connection, singletonList(deleted), NONE);
    // the id not found gives no map
    List<Map<String, Object>> records = OPS.retrieve(CONFIG, connection, type("Account"), asList(deleted, id), asList("Id", "Name"), NONE);
    // Only one map comes back for two ids, so the live record sits at index 0.
    assertEquals(1, records.size());
    assertEquals(id, records.get(0).get("Id"));
    assertEquals("Retrieved", records.get(0).get("Name"));
  }

  @Test
  void convertLead() throws Exception {
    // the host sets only what is a parameter
    assertNotNull(LeadConvertRequest.class.getDeclaredField("leadId").getAnnotation(Parameter.class));
    LeadConvertRequest request = new LeadConvertRequest();
    // The lead's Company value becomes the new account's Name, as the assertion below checks.
    request.setLeadId(store.insert("Lead", record("LastName", "Lead", "Company", "Converted Inc")));
    request.setConvertedStatus("Closed - Converted");
    // With no opportunity requested, the result's opportunity id stays null.
    request.setDoNotCreateOpportunity(true);
    LeadConvertResult result = OPS.convertLead(CONFIG, connection, request, NONE);
    assertTrue(result.isSuccess());
    assertEquals("Converted Inc", store.get(result.getAccountId()).get("Name"));
    assertNull(result.getOpportunityId());
  }

  @Test
  void connectionClearsNullFieldsUnlessTheCallSays() throws Exception {
    SOAPConnection clearing = StandIn.basic();
    // The flag is set on a new connection only, so the shared connection keeps its own setting.
    clearing.getParamsBundle().getConnectionParams().setClearNullFields(true);
    String id = store.insert("Account", record("Name", "Cleared", "BillingCity", "Paris", "AccountNumber", "42"));
    // With clearNullFields on, a null value for BillingCity empties that field in the Store.
    OPS.updateSingle(CONFIG, clearing, type("Account"), single(record("Id", id, "BillingCity", null)), NONE);
    assertNull(store.get(id).get("BillingCity"));
    RequestHeaders keep = new RequestHeaders();
    // A per-call clearNullFields of false overrides the connection setting, so the null
    // AccountNumber is ignored and "42" stays.
    keep.setHeaders(record("clearNullFields", false));
    OPS.updateSingle(CONFIG, clearing, type("Account"), single(record("Id", id, "AccountNumber", null)), keep);
    assertEquals("42", store.get(id).get("AccountNumber"));
  }

  @Test
  void failuresCarryTheirErrorTypes() throws Exception {
    // An unknown sObject type gives INVALID_REQUEST_DATA for both update and create.
    assertError(SalesforceErrorType.INVALID_REQUEST_DATA,
                () -> OPS.update(CONFIG, connection, type("Nothing"), singletonList(record("Name", "x")), NONE));
    assertError(SalesforceErrorType.INVALID_REQUEST_DATA,
                () -> OPS.create(CONFIG, connection, type("Nothing"), singletonList(record("Name", "x")), NONE));
    // A nested map under Contact's Account field is rejected as INVALID_STRUCTURE_FOR_INPUT_DATA.
    assertError(SalesforceErrorType.INVALID_STRUCTURE_FOR_INPUT_DATA,
                () -> OPS.createSingle(CONFIG, connection, type("Contact"), single(record("Account", record("Name", "x"))), NONE));
    MergeSObjectFieldMappingParameters masterRecord = new MergeSObjectFieldMappingParameters();
    masterRecord.setObjects(record("Id", "bad"));
    assertError(SalesforceErrorType.INVALID_REQUEST_DATA,
                () -> OPS.merge(CONFIG, connection, type("Account"), masterRecord, singletonList("bad"), NONE));
    SOAPConnection expired = StandIn.basic();
    // Replacing the session header turns the next call into an INVALID_SESSION failure.
    expired.getPartnerConnection().setSessionHeader("expired");
    assertError(SalesforceErrorType.INVALID_SESSION, () -> account(expired, "Expired"));
  }

  @Test
  void mappingFilesAreReadFromTheConnectorJar(@TempDir Path dir) throws Exception {
    Path jar = dir.resolve("connector.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // The directory entries are written before the file entry. The file is a byte-for-byte copy
      // of mapping/dozer/mappings.xml from the test classpath, and Paths.get on its URI only works
      // while that resource is a plain file, not an entry inside a jar.
      for (String folder : asList("mapping/", "mapping/dozer/")) {
        out.putNextEntry(new JarEntry(folder));
      }
      out.putNextEntry(new JarEntry("mapping/dozer/mappings.xml"));
      out.write(Files.readAllBytes(Paths.get(getClass().getResource("/mapping/dozer/mappings.xml").toURI())));
    }
    // The original loader is kept so that the finally block can restore it; otherwise later tests
    // on the same thread would still resolve resources through the temporary jar.
    Thread thread = Thread.currentThread();
    ClassLoader classes = thread.getContextClassLoader();
    // the jar's resources come first, as in a deployed connector
    thread.setContextClassLoader(new URLClassLoader(new URL[] {jar.toUri().toURL()}, classes) {

      @Override
      public URL getResource(String name) {
        // findResource searches only this loader's URL, the jar, and only on a miss does
        // super.getResource fall back to the parent, which reverses the usual parent-first lookup.
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
      }
    });
    try {
      assertEquals("Jar", store.get(account(connection, "Jar")).get("Name"));
    } finally {
      thread.setContextClassLoader(classes);
    }
  }

  @Test
  void oauthConnectionsReachTheInstance() throws Exception {
    // All three connections create an account with the same name; each result is checked by its
    // own id, so the repeated name does not matter.
    for (SOAPConnection oauth : asList(StandIn.jwt(), StandIn.saml(), StandIn.oauthUserPass())) {
      assertEquals("OAuth", store.get(account(oauth, "OAuth")).get("Name"));
    }
  }
}
