// Stand-in of the CRM web service: its Bulk API 1.0 endpoint, /services/async/<version>/job...
package standin.crm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jobs and their batches, for sessions the SOAP login opened ({@code X-SFDC-Session}). A batch is
 * processed when it is added: its records (XML, CSV or JSON) are inserted, updated, upserted by
 * external id or deleted in the Store one by one, or its SOQL text is run. Replies are XML (JSON
 * for a request sent as JSON, and for reading a batch of a JSON job), their elements in the order
 * the client library reads; results and failures are always XML.
 */
public class BulkServlet extends HttpServlet {

    public static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final List<String> OPERATIONS = Arrays.asList("insert", "update", "upsert", "delete", "hardDelete", "query", "queryAll");
    private static final String JOB_FIELDS = "id operation object createdById createdDate systemModstamp state externalIdFieldName"
            + " concurrencyMode contentType numberBatchesQueued numberBatchesInProgress numberBatchesCompleted numberBatchesFailed"
            + " numberBatchesTotal numberRecordsProcessed numberRetries apiVersion numberRecordsFailed totalProcessingTime"
            + " apiActiveProcessingTime apexProcessingTime";
    private static final String BATCH_FIELDS = "id jobId state stateMessage createdDate systemModstamp numberRecordsProcessed"
            + " numberRecordsFailed totalProcessingTime apiActiveProcessingTime apexProcessingTime";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    public BulkServlet(Store store) {
        this.store = store;
    }

    /** A failed call: its exception code (as the client library names it) and message. */
    private static final class BulkError extends Exception {
        final String code;

        BulkError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Job {
        final Map<String, Object> info = fields(JOB_FIELDS);
        final Map<String, Batch> batches = new LinkedHashMap<>();
    }

    private static final class Batch {
        final Map<String, Object> info = fields(BATCH_FIELDS);
        /** The result list (query) or results (DML) document, and the records of a query's one result. */
        String results;
        String resultId;
        String records;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String user = store.user(request.getHeader("X-SFDC-Session"));
            if (user == null) {
                throw new BulkError("InvalidSessionId", "Invalid session id");
            }
            // "", version, "job", job id, "batch", batch id, "result", result id
            String[] path = request.getPathInfo().split("/");
            boolean post = request.getMethod().equals("POST");
            boolean json = String.valueOf(request.getContentType()).contains("json");
            // Every error below answers status 400 with an XML error body, even for a request sent
            // as JSON.
            if (path.length < 3 || !path[2].equals("job") || path.length > 8) {
                throw new BulkError("InvalidUrl", "Unknown resource " + request.getPathInfo());
            }
            if (path.length == 3 && post) {
                send(response, "jobInfo", createJob(request, user, path[1]), json);
                return;
            }
            Job job = jobs.get(path.length > 3 ? path[3] : "");
            if (job == null) {
                throw new BulkError("InvalidJob", "Invalid job id: " + (path.length > 3 ? path[3] : ""));
            }
            json |= path.length == 6 && job.info.get("contentType").equals("JSON");
            synchronized (job) {
                if (path.length == 4) {
                    if (post) {
                        open(job);
                        job.info.put("state", read(request).get("state"));
                    }
                    send(response, "jobInfo", jobInfo(job), json);
                } else if (path.length == 5 && post) {
                    open(job);
                    send(response, "batchInfo", addBatch(job, request).info, json);
                } else if (path.length == 5) {
                    StringBuilder list = new StringBuilder();
                    for (Batch batch : job.batches.values()) {
                        list.append("<batchInfo>").append(elements(batch.info)).append("</batchInfo>");
                    }
                    send(response, "batchInfoList", list.toString());
                } else {
                    Batch batch = job.batches.get(path[5]);
                    if (batch == null || batch.results == null && path.length > 6) {
                        throw new BulkError("InvalidBatch", (batch == null ? "Invalid batch id: " : "Batch not completed: ") + path[5]);
                    }
                    if (path.length == 6) {
                        send(response, "batchInfo", batch.info, json);
                    } else if (path.length == 7) {
                        response.setContentType("application/xml");
                        response.getOutputStream().write(batch.results.getBytes(StandardCharsets.UTF_8));
                    } else if (path[7].equals(batch.resultId)) {
                        Object type = job.info.get("contentType");
                        response.setContentType(type.equals("CSV") ? "text/csv" : type.equals("JSON") ? "application/json" : "application/xml");
                        response.getOutputStream().write(batch.records.getBytes(StandardCharsets.UTF_8));
                    } else {
                        throw new BulkError("InvalidBatch", "Invalid result id: " + path[7]);
                    }
                }
            }
        } catch (Exception e) {
            BulkError error = e instanceof BulkError ? (BulkError) e : new BulkError("ClientInputError", String.valueOf(e.getMessage()));
            response.setStatus(400);
            send(response, "error", Xml.element("exceptionCode", error.code) + Xml.element("exceptionMessage", error.getMessage()));
        }
    }

    private Map<String, Object> createJob(HttpServletRequest request, String user, String version) throws Exception {
        Map<String, Object> asked = read(request);
        Object operation = asked.get("operation");
        Schema.SObjectType type = Schema.type((String) asked.get("object"));
        if (!OPERATIONS.contains(operation)) {
            throw new BulkError("InvalidJob", "Invalid job operation: " + operation);
        }
        if (type == null) {
            throw new BulkError("InvalidEntity", "Entity '" + asked.get("object") + "' is not supported by the Bulk API.");
        }
        if (operation.equals("upsert") && asked.get("externalIdFieldName") == null) {
            throw new BulkError("InvalidJob", "External ID was blank for " + type.name + ". An External ID must be specified for upsert.");
        }
        Job job = new Job();
        String id = store.newId("750");
        String now = now();
        for (String name : Arrays.asList("operation", "externalIdFieldName", "concurrencyMode", "contentType")) {
            job.info.put(name, asked.get(name));
        }
        job.info.put("id", id);
        job.info.put("object", type.name);
        job.info.put("createdById", store.userId(user));
        job.info.put("createdDate", now);
        job.info.put("systemModstamp", now);
        job.info.put("state", "Open");
        job.info.putIfAbsent("concurrencyMode", "Parallel");
        job.info.putIfAbsent("contentType", String.valueOf(request.getContentType()).contains("json") ? "JSON" : "XML");
        job.info.put("apiVersion", Double.valueOf(version));
        jobs.put(id, job);
        return jobInfo(job);
    }

    /**
     * numberBatchesQueued, numberBatchesInProgress, numberRetries and the processing times always
     * stay 0 in this stub, unlike the Salesforce Bulk API, which reports batches still queued or
     * in progress and the time spent.
     */
    private static Map<String, Object> jobInfo(Job job) {
        int completed = 0;
        int failed = 0;
        int processed = 0;
        int recordsFailed = 0;
        for (Batch batch : job.batches.values()) {
            completed += batch.info.get("state").equals("Completed") ? 1 : 0;
            failed += batch.info.get("state").equals("Failed") ? 1 : 0;
            processed += (Integer) batch.info.get("numberRecordsProcessed");
            recordsFailed += (Integer) batch.info.get("numberRecordsFailed");
        }
        job.info.put("numberBatchesCompleted", completed);
        job.info.put("numberBatchesFailed", failed);
        job.info.put("numberBatchesTotal", job.batches.size());
        job.info.put("numberRecordsProcessed", processed);
        job.info.put("numberRecordsFailed", recordsFailed);
        return job.info;
    }

    private static void open(Job job) throws BulkError {
        if (!job.info.get("state").equals("Open")) {
            throw new BulkError("InvalidJobState", "Job " + job.info.get("id") + " is not open: " + job.info.get("state"));
        }
    }

    /** Adds a batch to the job and processes it; a batch that cannot be read is kept as Failed. */
    private Batch addBatch(Job job, HttpServletRequest request) throws IOException {
        // The batch is processed before this call returns and is kept as Completed or Failed in
        // this stub, unlike the Salesforce Bulk API, which answers with a Queued batch and
        // processes it asynchronously.
        Batch batch = new Batch();
        String now = now();
        batch.info.put("id", store.newId("751"));
        batch.info.put("jobId", job.info.get("id"));
        batch.info.put("createdDate", now);
        batch.info.put("systemModstamp", now);
        String operation = (String) job.info.get("operation");
        String body = new String(body(request), StandardCharsets.UTF_8);
        int failed = 0;
        int processed = 0;
        try {
            StringBuilder results = new StringBuilder();
            if (operation.startsWith("query")) {
                Soql soql = Soql.parse(body);
                List<Map<String, Object>> rows = soql.run(store, operation.equals("queryAll"));
                // A query batch always has exactly one result id in this stub, while the
                // Salesforce Bulk API can split a large query result into several.
                batch.resultId = store.newId("752");
                batch.records = queryResult(soql, rows, String.valueOf(job.info.get("contentType")));
                results.append(Xml.element("result", batch.resultId));
                processed = rows.size();
            } else {
                for (Map<String, Object> record : records(body, String.valueOf(request.getContentType()))) {
                    String result = save(operation, (String) job.info.get("object"), (String) job.info.get("externalIdFieldName"), record);
                    failed += result.contains("<success>false") ? 1 : 0;
                    processed++;
                    results.append("<result>").append(result).append("</result>");
                }
            }
            String root = operation.startsWith("query") ? "result-list" : "results";
            batch.results = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NS + "\">" + results + "</" + root + ">";
            batch.info.put("state", "Completed");
        } catch (Exception e) {
            batch.info.put("state", "Failed");
            batch.info.put("stateMessage", "InvalidBatch : " + (e instanceof SoapFault ? ((SoapFault) e).code() + ": " : "") + e.getMessage());
        }
        batch.info.put("numberRecordsProcessed", processed);
        batch.info.put("numberRecordsFailed", failed);
        job.batches.put((String) batch.info.get("id"), batch);
        return batch;
    }

    /** The result of one record: its id, success and created flags, or its error. */
    private String save(String operation, String type, String externalIdField, Map<String, Object> record) {
        try {
            resolveReferences(type, record);
            Object id = record.get("Id");
            boolean created = false;
            if (operation.equals("insert")) {
                id = store.insert(type, record);
                created = true;
            } else if (operation.equals("upsert")) {
                Store.Upserted upserted = store.upsert(type, externalIdField, record);
                id = upserted.id;
                created = upserted.created;
            } else if (id == null) {
                throw new SoapFault("MISSING_ARGUMENT", "Id not specified in an " + operation + " call", null);
            } else if (operation.equals("update")) {
                store.update((String) id, record);
            } else {
                store.delete((String) id, operation.equals("hardDelete"));
            }
            return Xml.element("id", id) + "<success>true</success>" + Xml.element("created", created);
        } catch (SoapFault fault) {
            return "<errors>" + Xml.element("message", fault.getMessage()) + Xml.element("statusCode", fault.code())
                    + "</errors>" + Xml.element("id", record.get("Id")) + "<success>false</success><created>false</created>";
        }
    }

    /** Replaces each related record given by external id ({@code Parent: {External_Id__c: E1}}) with its id field. */
    @SuppressWarnings("unchecked")
    private void resolveReferences(String type, Map<String, Object> record) throws SoapFault {
        for (Map.Entry<String, Object> entry : new ArrayList<>(record.entrySet())) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Schema.Field reference = null;
            for (Schema.Field field : Schema.type(type).fields()) {
                if (entry.getKey().equalsIgnoreCase(field.relationshipName())) {
                    reference = field;
                }
            }
            Map.Entry<String, Object> key = ((Map<String, Object>) entry.getValue()).entrySet().iterator().next();
            String found = null;
            for (Map<String, Object> related : reference == null ? new ArrayList<Map<String, Object>>()
                    : new ArrayList<>(store.records(reference.values.get(0)).values())) {
                for (Map.Entry<String, Object> field : related.entrySet()) {
                    if (field.getKey().equalsIgnoreCase(key.getKey()) && String.valueOf(key.getValue()).equals(field.getValue())) {
                        found = (String) related.get("Id");
                    }
                }
            }
            if (found == null) {
                throw new SoapFault("INVALID_FIELD", "Foreign key external ID: " + key.getValue() + " not found for field "
                        + key.getKey() + " in entity " + entry.getKey(), null);
            }
            record.remove(entry.getKey());
            record.put(reference.name, found);
        }
    }

    /** The records of a batch body: XML sObjects, CSV (empty cell: not set, #N/A: null) or a JSON array. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> records(String body, String contentType) throws Exception {
        List<Map<String, Object>> records = new ArrayList<>();
        if (contentType.contains("json")) {
            return JSON.readValue(body, List.class);
        } else if (contentType.contains("csv")) {
            List<List<String>> rows = csv(body);
            for (int r = 1; r < rows.size(); r++) {
                if (rows.get(r).size() != rows.get(0).size()) {
                    throw new BulkError("InvalidBatch", "Record " + r + " has " + rows.get(r).size() + " values for "
                            + rows.get(0).size() + " fields");
                }
                Map<String, Object> record = new LinkedHashMap<>();
                for (int c = 0; c < rows.get(0).size(); c++) {
                    String[] name = rows.get(0).get(c).split("\\.", 2);
                    String value = rows.get(r).get(c);
                    Object cell = value.equals("#N/A") ? null : value;
                    if (!value.isEmpty()) {
                        record.put(name[0], name.length > 1 ? new LinkedHashMap<>(Collections.singletonMap(name[1], value)) : cell);
                    }
                }
                records.add(record);
            }
        } else {
            for (Element sObject : Xml.children(Xml.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement(), "sObject")) {
                records.add(sObject(sObject));
            }
        }
        return records;
    }

    private static Map<String, Object> sObject(Element sObject) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Element child : Xml.children(sObject)) {
            List<Element> related = Xml.children(child, "sObject");
            fields.put(child.getLocalName(), Xml.isNil(child) ? null : related.isEmpty() ? child.getTextContent() : sObject(related.get(0)));
        }
        return fields;
    }

    /** The rows of a CSV text; quoted cells may hold commas, quotes (doubled) and line breaks. */
    private static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && quoted && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ',' || c == '\n')) {
                row.add(cell.toString());
                cell.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (quoted || c != '\r') {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    /** The records a query found, in the job's content type. */
    private static String queryResult(Soql soql, List<Map<String, Object>> rows, String contentType) throws IOException {
        if (contentType.equals("JSON")) {
            return JSON.writeValueAsString(rows);
        }
        StringBuilder out = new StringBuilder();
        if (contentType.equals("CSV")) {
            out.append('"').append(String.join("\",\"", soql.fields())).append("\"\n");
            for (Map<String, Object> row : rows) {
                for (Object value : row.values()) {
                    out.append('"').append(value == null ? "" : String.valueOf(value).replace("\"", "\"\"")).append("\",");
                }
                out.setCharAt(out.length() - 1, '\n');
            }
            return out.toString();
        }
        for (Map<String, Object> row : rows) {
            out.append("<records xsi:type=\"sObject\">").append(Xml.element("type", soql.type()));
            row.forEach((name, value) -> out.append(value == null ? "<" + name + " xsi:nil=\"true\"/>" : Xml.element(name, value)));
            out.append("</records>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><queryResult xmlns=\"" + NS + "\" xmlns:xsi=\"" + SoapServlet.XSI + "\">"
                + out + "</queryResult>";
    }

    /** The fields of a jobInfo or state change sent as XML or JSON. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(HttpServletRequest request) throws Exception {
        byte[] body = body(request);
        if (String.valueOf(request.getContentType()).contains("json")) {
            return JSON.readValue(body, Map.class);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Element child : Xml.children(Xml.parse(new ByteArrayInputStream(body)).getDocumentElement())) {
            fields.put(child.getLocalName(), child.getTextContent());
        }
        return fields;
    }

    private static byte[] body(HttpServletRequest request) throws IOException {
        InputStream in = request.getInputStream();
        if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpServletResponse response, String root, Map<String, Object> fields, boolean json) throws IOException {
        if (!json) {
            send(response, root, elements(fields));
            return;
        }
        Map<String, Object> set = new LinkedHashMap<>(fields);
        set.values().removeIf(value -> value == null);
        response.setContentType("application/json");
        JSON.writeValue(response.getOutputStream(), set);
    }

    private static void send(HttpServletResponse response, String root, String content) throws IOException {
        response.setContentType("application/xml; charset=UTF-8");
        response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + NS + "\">" + content
                + "</" + root + ">").getBytes(StandardCharsets.UTF_8));
    }

    private static String elements(Map<String, Object> fields) {
        StringBuilder out = new StringBuilder();
        fields.forEach((name, value) -> out.append(Xml.element(name, value)));
        return out.toString();
    }

    /** The names, in order, with the counters at 0. */
    private static Map<String, Object> fields(String names) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String name : names.split(" ")) {
            fields.put(name, name.startsWith("number") || name.endsWith("Time") ? 0 : null);
        }
        return fields;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }
}
