// Stand-in of the CRM web service: its sessions and in-memory records.
package standin.crm;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sessions by id, and records by type and id. A record is a map of field name to value (values
 * are kept as the text the client sent), holding "Id" too; field names are those of {@link Schema}.
 * <ul>
 * <li>{@link #insert}, {@link #update}, {@link #upsert}, {@link #delete} and {@link #get} work on one
 * record and check it against the schema; a rejected record throws a {@link SoapFault} whose code is
 * the status code of a per-record error (INVALID_FIELD, REQUIRED_FIELD_MISSING, ...).</li>
 * <li>Ids start with the key prefix of their type ({@link Schema#typeOfId}).</li>
 * <li>Deleted records go to the recycle bin ({@link #deleted}) unless deleted hard.</li>
 * <li>{@link #addListener}: called after each record is created or updated.</li>
 * <li>{@link Soql} runs queries over {@link #records} (and the recycle bin for queryAll).</li>
 * </ul>
 */
public class Store {

    /** The organization id every session belongs to. */
    public static final String ORG_ID = "00D000000000001AAA";

    /** Told of each record after it is created or updated; the record is a copy. */
    public interface Listener {
        void saved(String type, Map<String, Object> record, boolean created);
    }

    /** The id of a record that was upserted, and whether it was created. */
    public static final class Upserted {
        public final String id;
        public final boolean created;

        Upserted(String id, boolean created) {
            this.id = id;
            this.created = created;
        }
    }

    private final Settings settings;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> records = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> recycleBin = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong();

    public Store(Settings settings) {
        this.settings = settings;
    }

    public Settings settings() {
        return settings;
    }

    /** Opens a session for a user, or returns null when the password is wrong. */
    public String login(String user, String password) {
        String expected = settings.password(user);
        return expected != null && expected.equals(password) ? openSession(user) : null;
    }

    public String openSession(String user) {
        String id = ORG_ID.substring(0, 15) + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user);
        return id;
    }

    /** The user of a live session, or null. */
    public String user(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** Ends every open session, as when they expire. */
    public void expireSessions() {
        sessions.clear();
    }

    /** The id of the User record of a user name, made on first use. */
    public synchronized String userId(String username) {
        for (Map<String, Object> user : records("User").values()) {
            if (username.equals(user.get("Username"))) {
                return (String) user.get("Id");
            }
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("Username", username);
        user.put("LastName", username.split("@")[0]);
        user.put("Email", username);
        user.put("IsActive", "true");
        try {
            return insert("User", user);
        } catch (SoapFault e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live records of a type, by id, in insertion order. */
    public Map<String, Map<String, Object>> records(String type) {
        return records.computeIfAbsent(type, t -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The deleted records of a type, by id. */
    public Map<String, Map<String, Object>> deleted(String type) {
        return recycleBin.computeIfAbsent(type, t -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** A new 18-character id for a type, starting with the type's key prefix. */
    public String newId(String prefix) {
        String n = Long.toString(sequence.incrementAndGet(), 36).toUpperCase();
        String id = prefix + "000000000000000".substring(prefix.length() + n.length()) + n;
        return id + "AAA";
    }

    /** Creates a record of a type (INVALID_TYPE for an unknown one) from its fields; returns its id. */
    public synchronized String insert(String type, Map<String, Object> fields) throws SoapFault {
        Schema.SObjectType schema = schema(type);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("Id", null);
        set(schema, record, fields);
        for (Schema.Field field : schema.fields()) {
            if (field.required && record.get(field.name) == null) {
                throw new SoapFault("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + field.name + "]", null);
            }
        }
        String id = newId(schema.keyPrefix);
        String now = Instant.now().toString();
        record.put("Id", id);
        stamp(schema, record, "CreatedDate", now);
        stamp(schema, record, "LastModifiedDate", now);
        records(schema.name).put(id, record);
        notify(schema.name, record, true);
        return id;
    }

    /** Sets fields of an existing record (a null value clears the field). */
    public synchronized void update(String id, Map<String, Object> fields) throws SoapFault {
        Map<String, Object> record = live(id);
        Schema.SObjectType schema = Schema.typeOfId(id);
        Map<String, Object> changed = new LinkedHashMap<>(record);
        set(schema, changed, fields);
        for (Schema.Field field : schema.fields()) {
            if (field.required && changed.get(field.name) == null) {
                throw new SoapFault("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + field.name + "]", null);
            }
        }
        record.putAll(changed);
        stamp(schema, record, "LastModifiedDate", Instant.now().toString());
        notify(schema.name, record, false);
    }

    /** Updates the record whose external id field holds the record's value, or creates one. */
    public synchronized Upserted upsert(String type, String externalIdField, Map<String, Object> fields) throws SoapFault {
        Schema.SObjectType schema = schema(type);
        Schema.Field key = schema.field(externalIdField);
        if (key == null) {
            throw new SoapFault("INVALID_FIELD", "Field " + externalIdField + " is not a valid external id field", null);
        }
        Object value = null;
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key.name)) {
                value = entry.getValue();
            }
        }
        List<String> matches = new ArrayList<>();
        for (Map<String, Object> record : records(schema.name).values()) {
            if (value != null && String.valueOf(value).equalsIgnoreCase(String.valueOf(record.get(key.name)))) {
                matches.add((String) record.get("Id"));
            }
        }
        if (matches.size() > 1) {
            throw new SoapFault("DUPLICATE_EXTERNAL_ID", key.name + ": more than one record found for " + value, null);
        }
        if (matches.isEmpty()) {
            return new Upserted(insert(schema.name, fields), true);
        }
        update(matches.get(0), fields);
        return new Upserted(matches.get(0), false);
    }

    /** Deletes a record; unless hard, it goes to the recycle bin. */
    public synchronized void delete(String id, boolean hard) throws SoapFault {
        Map<String, Object> record = live(id);
        String type = Schema.typeOfId(id).name;
        records(type).remove(id);
        if (!hard) {
            deleted(type).put(id, record);
        }
    }

    /** A copy of a live record, or null. */
    public synchronized Map<String, Object> get(String id) {
        Schema.SObjectType type = Schema.typeOfId(id);
        Map<String, Object> record = type == null ? null : records(type.name).get(id);
        return record == null ? null : new LinkedHashMap<>(record);
    }

    private Map<String, Object> live(String id) throws SoapFault {
        Schema.SObjectType type = Schema.typeOfId(id);
        if (id == null || (id.length() != 15 && id.length() != 18) || type == null) {
            throw new SoapFault("MALFORMED_ID", "Invalid id: " + id, null);
        }
        Map<String, Object> record = records(type.name).get(id);
        if (record == null) {
            boolean gone = deleted(type.name).containsKey(id);
            throw new SoapFault(gone ? "ENTITY_IS_DELETED" : "INVALID_CROSS_REFERENCE_KEY",
                    gone ? "entity is deleted" : "invalid cross reference id", null);
        }
        return record;
    }

    private static Schema.SObjectType schema(String type) throws SoapFault {
        Schema.SObjectType schema = Schema.type(type);
        if (schema == null) {
            throw new SoapFault("INVALID_TYPE", "sObject type '" + type + "' is not supported.", "InvalidSObjectFault");
        }
        return schema;
    }

    private static void set(Schema.SObjectType schema, Map<String, Object> record, Map<String, Object> fields) throws SoapFault {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Schema.Field field = schema.field(entry.getKey());
            if (field == null || field.type.equals("address")) {
                throw new SoapFault("INVALID_FIELD", "No such column '" + entry.getKey() + "' on entity '" + schema.name + "'", null);
            }
            if (!field.name.equals("Id")) {
                record.put(field.name, entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
    }

    private static void stamp(Schema.SObjectType schema, Map<String, Object> record, String field, String now) {
        if (schema.field(field) != null) {
            record.put(field, now);
        }
    }

    private void notify(String type, Map<String, Object> record, boolean created) {
        for (Listener listener : listeners) {
            listener.saved(type, new LinkedHashMap<>(record), created);
        }
    }
}
