/*
 * Runs BulkOperations end to end over a connection from StandIn.basic() and checks the results in
 * two ways: through the operations' own read-back calls and directly in the Store of
 * StandIn.server(). Jobs are opened first, batches are added to them, and then batch state,
 * per-record results and raw result streams are read back. The one-call helpers createBulk,
 * upsertBulk, updateBulk and hardDeleteBulk are judged only by what they leave in the Store. Each
 * test uses its own account names, which account() needs because it returns the first match by
 * Name.
 */
package org.mule.extension.salesforce.internal.operation;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.BulkConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.BulkOperationsMetadataCategoryResolver;
import org.mule.runtime.extension.api.exception.ModuleException;

import standin.crm.Store;

class BulkOperationsTest {

  /**
   * These fields are instance fields, so with JUnit's default per-method lifecycle each test gets
   * its own operations, config, connection and store reference.
   */
  private final BulkOperations bulk = new BulkOperations();
  private final BulkConfiguration config = new BulkConfiguration();
  private final SOAPConnection connection = StandIn.basic();
  private final Store store = StandIn.server().store();

  /**
   * Declares Exception so that the field initialisers may call StandIn methods that throw checked
   * exceptions; Java allows that only when every constructor declares them.
   */
  BulkOperationsTest() throws Exception {}

  /**
   * Opens a job on Account whose request has only the content type set, so every other job setting
   * stays at the request's defaults.
   */
  private JobInfo job(OperationEnum operation, ContentType contentType) {
    CreateJobRequest request = new CreateJobRequest();
    request.setContentType(contentType);
    return bulk.createJob(config, connection, operation, "Account", request, new RequestHeaders());
  }

  /**
   * Reads the arguments as name/value pairs, so record("Name", "X", "AccountNumber", null) gives
   * {Name=X, AccountNumber=null}. HashMap keeps the explicit null, a repeated name keeps its last
   * value, an odd count fails on pairs[i + 1], and a non-String name fails the cast.
   */
  private static Map<String, Object> record(Object... pairs) {
    Map<String, Object> record = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      record.put((String) pairs[i], pairs[i + 1]);
    }
    return record;
  }

  /** The Account named so, as the stand-in holds it, or null. */
  private Map<String, Object> account(String name) {
    // If two accounts share a name, the one returned depends on the iteration order of the map
    // that records() gives back.
    return store.records("Account").values().stream().filter(r -> name.equals(r.get("Name"))).findFirst().orElse(null);
  }

  @Test
  void jobsOpenCloseAbortAndReadBack() {
    // The request is null here, and the assertion below shows that the job then defaults to XML
    // content.
    JobInfo job = bulk.createJob(config, connection, OperationEnum.insert, "Account", null, new RequestHeaders());
    assertEquals("Open", job.getState());
    assertEquals(ContentType.XML, job.getContentType());
    assertEquals(OperationEnum.insert, job.getOperation());
    assertEquals("Closed", bulk.closeJob(config, connection, job.getId()).getState());
    JobInfo read = bulk.jobInfo(config, connection, job.getId());
    assertEquals(job.getId(), read.getId());
    assertEquals("Closed", read.getState());
    // Aborts a fresh CSV job straight from its Open state, without closing it first.
    assertEquals("Aborted", bulk.abortJob(config, connection, job(OperationEnum.insert, ContentType.CSV).getId()).getState());
  }

  @Test
  void batchOfRecordsIsProcessedAndReported() throws Exception {
    JobInfo job = job(OperationEnum.insert, ContentType.XML);
    // The first record carries an explicit null AccountNumber and still succeeds; the second has
    // no Name and is the one expected to fail.
    BatchInfo batch = bulk.createBatch(config, connection, job, asList(record("Name", "Batch One", "AccountNumber", null),
                                                                       record("AccountNumber", "no name")), null, new RequestHeaders());
    assertEquals(job.getId(), batch.getJobId());
    // batchInfo is read at once, with no polling, and is expected to be Completed, so the batch is
    // processed by the time createBatch returns.
    BatchInfo info = bulk.batchInfo(config, connection, batch, null);
    assertEquals("Completed", info.getState());
    // Both records count as processed even though one of them failed, which is why processed is 2
    // and failed is 1.
    assertEquals(2, info.getNumberRecordsProcessed());
    assertEquals(1, info.getNumberRecordsFailed());
    assertEquals(batch.getId(), bulk.batchInfoList(config, connection, job.getId()).getBatchInfo().get(0).getId());

    BatchResult result = bulk.batchResult(config, connection, batch);
    // Results come back in input order: index 0 is "Batch One" and index 1 is the record with no
    // Name.
    assertTrue(result.getResult().get(0).isSuccess());
    assertFalse(result.getResult().get(1).isSuccess());
    assertEquals("REQUIRED_FIELD_MISSING", result.getResult().get(1).getErrors().get(0).getStatusCode());
    String id = (String) account("Batch One").get("Id");
    String stream = IOUtils.toString(bulk.batchResultStream(config, connection, batch, new RequestHeaders()), StandardCharsets.UTF_8);
    // The XML result stream must carry the Store's id for the saved account inside an id element;
    // the stream text is the failure message.
    assertTrue(stream.contains("<id>" + id + "</id>"), stream);
  }

  @Test
  void csvAndJsonBatches() {
    JobInfo csv = job(OperationEnum.insert, ContentType.CSV);
    // The comma and double quotes in the name must survive CSV encoding, which the exact-name
    // lookup below confirms.
    BatchInfo batch = bulk.createBatch(config, connection, csv, singletonList(record("Name", "Acme, \"Inc.\"")), 5, new RequestHeaders());
    assertEquals("Completed", bulk.batchInfo(config, connection, batch, null).getState());
    assertNotNull(account("Acme, \"Inc.\""));

    JobInfo json = job(OperationEnum.insert, ContentType.JSON);
    byte[] payload = "[{\"Name\":\"Streamed\",\"NumberOfEmployees\":12}]".getBytes(StandardCharsets.UTF_8);
    // createBatchStream sends the JSON bytes as given, without building a record list.
    BatchInfo streamed = bulk.createBatchStream(config, connection, json, new ByteArrayInputStream(payload), new RequestHeaders());
    assertEquals("Completed", bulk.batchInfo(config, connection, streamed, ContentType.JSON).getState());
    // The JSON number 12 is read back as the String "12", so the Store holds this field as text.
    assertEquals("12", account("Streamed").get("NumberOfEmployees"));
  }

  @Test
  void bulkInsertUpsertUpdateAndHardDelete() {
    // createBulk returns a batch whose job is already Closed, so no separate closeJob is needed.
    BatchInfo created = bulk.createBulk(config, connection, "Account", singletonList(record("Name", "Bulk", "External_Id__c", "B-1")), null);
    assertEquals("Closed", bulk.jobInfo(config, connection, created.getJobId()).getState());
    String id = (String) account("Bulk").get("Id");

    // Records are matched on External_Id__c: B-1 already exists and is updated in place, while B-2
    // is new and names its parent by that external id through a nested map.
    bulk.upsertBulk(config, connection, "Account", "External_Id__c",
                    asList(record("External_Id__c", "B-1", "Name", "Bulk Upserted"), record("External_Id__c", "B-2", "Name", "Bulk Child",
                                                                                         "Parent", singletonMap("External_Id__c", "B-1"))),
                    null);
    assertEquals(id, account("Bulk Upserted").get("Id"));
    // The nested Parent map resolves to ParentId, the Id of the B-1 account.
    assertEquals(id, account("Bulk Child").get("ParentId"));

    bulk.updateBulk(config, connection, "Account", singletonList(record("Id", id, "AccountNumber", "42")), 5);
    assertEquals("42", store.get(id).get("AccountNumber"));

    bulk.hardDeleteBulk(config, connection, "Account", singletonList(record("Id", id)), null);
    assertNull(store.get(id));
    // A hard delete removes the record and also leaves nothing under deleted("Account") for it.
    assertFalse(store.deleted("Account").containsKey(id));
  }

  @Test
  void queryBatchGivesItsRecords() throws Exception {
    // The comma in the name checks that CSV query output quotes the value.
    bulk.createBulk(config, connection, "Account", singletonList(record("Name", "Queried, Ltd")), null);
    JobInfo job = job(OperationEnum.query, ContentType.CSV);
    BatchInfo batch = bulk.createBatchForQuery(config, connection, job, "SELECT Name FROM Account WHERE Name LIKE 'Queried%'");
    String records = IOUtils.toString(bulk.queryResultStream(config, connection, batch, new RequestHeaders()), StandardCharsets.UTF_8);
    // Both the header and the value are double-quoted, and each line ends with a single \n.
    assertEquals("\"Name\"\n\"Queried, Ltd\"\n", records);
  }

  @Test
  void unknownJobIsInvalidRequestData() {
    ModuleException e = assertThrows(ModuleException.class, () -> bulk.jobInfo(config, connection, "750000000000000ZZZ"));
    assertEquals(SalesforceErrorType.INVALID_REQUEST_DATA, e.getType());
    // The message joins the error code and its text with " : ".
    assertEquals("InvalidJob : Invalid job id: 750000000000000ZZZ", e.getMessage());
  }

  @Test
  void keysAreTheSObjectTypes() throws Exception {
    // Each key is turned into "id=displayName", so one set holds both parts and the check covers
    // both.
    Set<String> keys = new BulkOperationsMetadataCategoryResolver().getKeys(StandIn.metadataContext(connection, null)).stream()
        .map(k -> k.getId() + "=" + k.getDisplayName()).collect(Collectors.toSet());
    assertTrue(keys.contains("Account=Account") && keys.contains("Contact=Contact"), keys.toString());
  }
}
