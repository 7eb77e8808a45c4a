// Stand-in of the CRM web service: its partner SOAP endpoint, /services/Soap/u/<version>.
package standin.crm;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * Sign-in, the record calls (create, update, upsert, delete, retrieve, merge, convertLead), the
 * queries (query, queryAll, queryMore; pages of the settings' queryPageSize records) and the
 * describe calls, on the Store's records. Each result element is written in the order of the
 * service's WSDL, which is the order the client library reads.
 */
public class PartnerSoapServlet extends SoapServlet {

    public static final String NS = "urn:partner.soap.sforce.com";
    /** The most records one call takes, as the service allows. */
    private static final int MAX_RECORDS = 200;
    /** The lead status of a converted lead. */
    private static final String CONVERTED_STATUS = "Closed - Converted";

    /** Rows still to be read, by query locator. */
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<>();

    public PartnerSoapServlet(Store store) {
        super(store, NS, "urn:fault.partner.soap.sforce.com");
    }

    @Override
    protected String namespaces() {
        return " xmlns:sf=\"urn:sobject.partner.soap.sforce.com\"";
    }

    @Override
    protected String handle(HttpServletRequest request, String sessionId, Element op) throws Exception {
        if (op.getLocalName().equals("login")) {
            return login(request, Xml.text(op, "username"), Xml.text(op, "password"));
        }
        requireSession(sessionId);
        StringBuilder out = new StringBuilder();
        switch (op.getLocalName()) {
            case "logout":
                break;
            case "create":
            case "update":
            case "upsert":
                for (Element sObject : records(op, "sObjects")) {
                    out.append(save(op.getLocalName(), Xml.text(op, "externalIDFieldName"), sObject));
                }
                break;
            case "delete":
                for (Element id : records(op, "ids")) {
                    out.append(deleteOne(id.getTextContent()));
                }
                break;
            case "retrieve":
                // retrieve is held to the 200-id limit of records() here, while the service
                // accepts up to 2000 ids in one retrieve call.
                out.append(retrieve(Xml.text(op, "fieldList"), Xml.text(op, "sObjectType"), records(op, "ids")));
                break;
            case "merge":
                for (Element mergeRequest : Xml.children(op, "request")) {
                    out.append(merge(mergeRequest));
                }
                break;
            case "convertLead":
                for (Element convert : records(op, "leadConverts")) {
                    out.append(convertLead(convert));
                }
                break;
            case "query":
            case "queryAll":
                Soql soql = Soql.parse(Xml.text(op, "queryString"));
                return page(new Cursor(soql, soql.run(store, op.getLocalName().equals("queryAll"))));
            case "queryMore":
                Cursor cursor = cursors.remove(String.valueOf(Xml.text(op, "queryLocator")));
                if (cursor == null) {
                    throw new SoapFault("INVALID_QUERY_LOCATOR", "invalid query locator", "InvalidQueryLocatorFault");
                }
                return page(cursor);
            case "describeGlobal":
                return describeGlobal();
            case "describeSObject":
                return describeSObject(Xml.text(op, "sObjectType"));
            // Any other call, such as search, getUserInfo or describeSObjects, is a fault here,
            // though the service supports those calls.
            default:
                throw new SoapFault("UNKNOWN_EXCEPTION", "Unsupported operation " + op.getLocalName(), "UnexpectedErrorFault");
        }
        return out.toString();
    }

    private String login(HttpServletRequest request, String user, String password) throws SoapFault {
        String sessionId = store.login(user, password);
        if (sessionId == null) {
            throw new SoapFault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.",
                    "LoginFault");
        }
        String version = request.getPathInfo().split("/")[1];
        // The login result has no userInfo element here, while the service's LoginResult also
        // carries userInfo after userId.
        return "<result>" + Xml.element("metadataServerUrl", base(request) + "/services/Soap/m/" + version + "/" + Store.ORG_ID)
                + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
                + Xml.element("serverUrl", base(request) + "/services/Soap/u/" + version + "/" + Store.ORG_ID)
                + Xml.element("sessionId", sessionId) + Xml.element("userId", store.userId(user)) + "</result>";
    }

    /** The elements of a list argument; more than the service takes in one call is a fault. */
    private static List<Element> records(Element op, String name) throws SoapFault {
        List<Element> records = Xml.children(op, name);
        if (records.size() > MAX_RECORDS) {
            throw new SoapFault("EXCEEDED_ID_LIMIT", "record limit reached. cannot submit more than " + MAX_RECORDS
                    + " records into this call", "UnexpectedErrorFault");
        }
        return records;
    }

    /** The fields of an sObject argument (fieldsToNull as null values), without its type. */
    private static Map<String, Object> fields(Element sObject) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Element child : Xml.children(sObject)) {
            String name = child.getLocalName();
            if (name.equals("fieldsToNull")) {
                fields.put(child.getTextContent(), null);
            } else if (!name.equals("type")) {
                fields.put(name, Xml.isNil(child) ? null : child.getTextContent());
            }
        }
        return fields;
    }

    private String save(String call, String externalIdField, Element sObject) throws SoapFault {
        String type = Xml.text(sObject, "type");
        if (Schema.type(type) == null) {
            throw new SoapFault("INVALID_TYPE", "sObject type '" + type + "' is not supported.", "InvalidSObjectFault");
        }
        Map<String, Object> fields = fields(sObject);
        String created = call.equals("upsert") ? "<created>false</created>" : "";
        try {
            String id;
            if (call.equals("create")) {
                id = store.insert(type, fields);
            } else if (call.equals("update")) {
                id = (String) fields.get("Id");
                if (id == null) {
                    throw new SoapFault("MISSING_ARGUMENT", "Id not specified in an update call", null);
                }
                store.update(id, fields);
            } else {
                Store.Upserted upserted = store.upsert(type, externalIdField, fields);
                id = upserted.id;
                created = "<created>" + upserted.created + "</created>";
            }
            return "<result>" + created + Xml.element("id", id) + "<success>true</success></result>";
        } catch (SoapFault e) {
            return "<result>" + created + error(e) + "<success>false</success></result>";
        }
    }

    private String deleteOne(String id) {
        try {
            store.delete(id, false);
            return "<result>" + Xml.element("id", id) + "<success>true</success></result>";
        } catch (SoapFault e) {
            return "<result>" + error(e) + "<success>false</success></result>";
        }
    }

    private String retrieve(String fieldList, String typeName, List<Element> ids) throws SoapFault {
        Soql soql = Soql.parse("SELECT " + fieldList + " FROM " + typeName);
        StringBuilder out = new StringBuilder();
        for (Element id : ids) {
            Map<String, Object> record = store.get(id.getTextContent());
            boolean found = record != null && Schema.typeOfId(id.getTextContent()).name.equals(soql.type());
            out.append(found ? sObject("result", soql.type(), soql.select(record)) : "<result xsi:nil=\"true\"/>");
        }
        return out.toString();
    }

    private String merge(Element mergeRequest) throws SoapFault {
        Element master = Xml.children(mergeRequest, "masterRecord").get(0);
        Map<String, Object> fields = fields(master);
        String masterId = (String) fields.get("Id");
        List<String> mergedIds = new ArrayList<>();
        // Any number of recordToMergeIds is accepted here, while the service merges at most three
        // records in one request, the master and up to two others, and faults on more.
        for (Element id : Xml.children(mergeRequest, "recordToMergeIds")) {
            mergedIds.add(id.getTextContent());
        }
        Schema.SObjectType type = Schema.type(Xml.text(master, "type"));
        if (type == null) {
            throw new SoapFault("INVALID_TYPE", "sObject type '" + Xml.text(master, "type") + "' is not supported.",
                    "InvalidSObjectFault");
        }
        List<String> all = new ArrayList<>(mergedIds);
        all.add(masterId);
        for (String id : all) {
            if (id == null || id.length() != 18 || !id.startsWith(type.keyPrefix)) {
                throw new SoapFault("INVALID_ID_FIELD", "invalid record id " + id + " for " + type.name, "InvalidIdFault");
            }
        }
        StringBuilder updated = new StringBuilder();
        try {
            for (String id : all) {
                if (store.get(id) == null) {
                    throw new SoapFault("ENTITY_IS_DELETED", "entity is deleted or does not exist: " + id, null);
                }
            }
            store.update(masterId, fields);
            for (Schema.SObjectType related : Schema.types()) {
                for (Schema.Field field : related.fields()) {
                    if (field.type.equals("reference")) {
                        for (Map<String, Object> record : new ArrayList<>(store.records(related.name).values())) {
                            if (mergedIds.contains(record.get(field.name))) {
                                Map<String, Object> change = new LinkedHashMap<>();
                                change.put(field.name, masterId);
                                store.update((String) record.get("Id"), change);
                                updated.append(Xml.element("updatedRelatedIds", record.get("Id")));
                            }
                        }
                    }
                }
            }
            StringBuilder merged = new StringBuilder();
            for (String id : mergedIds) {
                store.delete(id, false);
                merged.append(Xml.element("mergedRecordIds", id));
            }
            return "<result>" + Xml.element("id", masterId) + merged + "<success>true</success>" + updated + "</result>";
        } catch (SoapFault e) {
            return "<result>" + error(e) + Xml.element("id", masterId) + "<success>false</success></result>";
        }
    }

    private String convertLead(Element convert) {
        String leadId = given(convert, "leadId");
        try {
            Map<String, Object> lead = leadId == null ? null : store.get(leadId);
            if (lead == null || !leadId.startsWith("00Q")) {
                throw new SoapFault("INVALID_CROSS_REFERENCE_KEY", "invalid lead id " + leadId, null);
            }
            if ("true".equals(lead.get("IsConverted"))) {
                throw new SoapFault("CANNOT_UPDATE_CONVERTED_LEAD", "cannot reference converted lead", null);
            }
            String status = given(convert, "convertedStatus");
            if (!CONVERTED_STATUS.equals(status)) {
                throw new SoapFault("INVALID_STATUS", "invalid convertedStatus: " + status, null);
            }
            String accountId = given(convert, "accountId");
            String contactId = given(convert, "contactId");
            for (String id : new String[] {accountId, contactId}) {
                if (id != null && store.get(id) == null) {
                    throw new SoapFault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id " + id, null);
                }
            }
            if (accountId == null) {
                accountId = store.insert("Account", record("Name", lead.get("Company"), "OwnerId", given(convert, "ownerId")));
            }
            if (contactId == null) {
                Map<String, Object> contact = record("FirstName", lead.get("FirstName"), "LastName", lead.get("LastName"));
                contact.putAll(record("Email", lead.get("Email"), "AccountId", accountId));
                contactId = store.insert("Contact", contact);
            }
            String opportunityId = null;
            if (!"true".equals(given(convert, "doNotCreateOpportunity"))) {
                String name = given(convert, "opportunityName");
                Map<String, Object> opportunity = record("Name", name == null ? lead.get("Company") : name, "AccountId", accountId);
                opportunity.putAll(record("StageName", "Prospecting", "CloseDate", LocalDate.now().plusMonths(1)));
                opportunityId = store.insert("Opportunity", opportunity);
            }
            Map<String, Object> converted = record("Status", status, "IsConverted", "true");
            converted.putAll(record("ConvertedAccountId", accountId, "ConvertedContactId", contactId));
            converted.put("ConvertedOpportunityId", opportunityId);
            store.update(leadId, converted);
            return "<result>" + Xml.element("accountId", accountId) + Xml.element("contactId", contactId)
                    + Xml.element("leadId", leadId) + Xml.element("opportunityId", opportunityId) + "<success>true</success></result>";
        } catch (SoapFault e) {
            return "<result>" + error(e) + Xml.element("leadId", leadId) + "<success>false</success></result>";
        }
    }

    /** The text of an argument, or null when it is absent, nil or empty. */
    private static String given(Element parent, String name) {
        String text = Xml.text(parent, name);
        return text == null || text.isEmpty() ? null : text;
    }

    private static Map<String, Object> record(String field1, Object value1, String field2, Object value2) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put(field1, value1 == null ? null : String.valueOf(value1));
        record.put(field2, value2 == null ? null : String.valueOf(value2));
        return record;
    }

    /** One page of a query; a locator for the rest when there are more rows than a page holds. */
    private String page(Cursor cursor) {
        // A page holds the settings' queryPageSize records, 5 when the setting is absent, where
        // the service's default batch size is 500.
        int size = store.settings().queryPageSize();
        List<Map<String, Object>> rows = cursor.rows.subList(cursor.read, Math.min(cursor.read + size, cursor.rows.size()));
        StringBuilder records = new StringBuilder();
        for (Map<String, Object> row : rows) {
            records.append(sObject("records", cursor.soql.type(), row));
        }
        cursor.read += rows.size();
        boolean done = cursor.read >= cursor.rows.size();
        String locator = null;
        if (!done) {
            locator = store.newId("01g") + "-" + cursor.read;
            cursors.put(locator, cursor);
        }
        return "<result><done>" + done + "</done>" + (locator == null ? "<queryLocator xsi:nil=\"true\"/>"
                : Xml.element("queryLocator", locator)) + records + Xml.element("size", cursor.rows.size()) + "</result>";
    }

    /** A record as the service writes one: its type and Id (nil unless selected), then its fields. */
    private static String sObject(String element, String type, Map<String, Object> fields) {
        StringBuilder out = new StringBuilder("<" + element + " xsi:type=\"sf:sObject\">" + Xml.element("sf:type", type));
        out.append(value("Id", fields.get("Id")));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (!field.getKey().equals("Id")) {
                out.append(value(field.getKey(), field.getValue()));
            }
        }
        return out.append("</").append(element).append(">").toString();
    }

    private static String value(String field, Object value) {
        return value == null ? "<sf:" + field + " xsi:nil=\"true\"/>" : Xml.element("sf:" + field, value);
    }

    private static String error(SoapFault e) {
        return "<errors>" + Xml.element("message", e.getMessage()) + Xml.element("statusCode", e.code()) + "</errors>";
    }

    private String describeGlobal() {
        StringBuilder out = new StringBuilder("<result><encoding>UTF-8</encoding>" + Xml.element("maxBatchSize", MAX_RECORDS));
        for (Schema.SObjectType type : Schema.types()) {
            out.append("<sobjects><custom>false</custom>").append(Xml.element("keyPrefix", type.keyPrefix))
                    .append(Xml.element("label", type.name)).append(Xml.element("name", type.name)).append("</sobjects>");
        }
        return out.append("</result>").toString();
    }

    private String describeSObject(String name) throws SoapFault {
        Schema.SObjectType type = Schema.type(name);
        if (type == null) {
            throw new SoapFault("INVALID_TYPE", "sObject type '" + name + "' is not supported.", "InvalidSObjectFault");
        }
        StringBuilder out = new StringBuilder("<result><custom>false</custom>");
        for (Schema.Field field : type.fields()) {
            out.append("<fields>").append(Xml.element("custom", field.custom()))
                    .append(Xml.element("label", field.name.replace("__c", "").replaceAll("([a-z])([A-Z])", "$1 $2")))
                    .append(Xml.element("name", field.name)).append(Xml.element("nillable", !field.required));
            boolean picklist = field.type.equals("picklist");
            for (String value : field.values) {
                out.append(picklist ? "<picklistValues><active>true</active><defaultValue>false</defaultValue>"
                        + Xml.element("label", value) + Xml.element("value", value) + "</picklistValues>"
                        : Xml.element("referenceTo", value));
            }
            out.append(Xml.element("relationshipName", field.relationshipName())).append(Xml.element("type", field.type))
                    .append("</fields>");
        }
        return out.append(Xml.element("keyPrefix", type.keyPrefix)).append(Xml.element("label", type.name))
                .append(Xml.element("name", type.name)).append("</result>").toString();
    }

    /** The rows of a query and how many have been read. */
    private static final class Cursor {
        final Soql soql;
        final List<Map<String, Object>> rows;
        int read;

        Cursor(Soql soql, List<Map<String, Object>> rows) {
            this.soql = soql;
            this.rows = rows;
        }
    }
}
