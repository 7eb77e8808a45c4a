// Stand-in of the CRM web service: its sessions and in-memory records.
package standin.crm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sessions by id, and records by type and id. A record is a map of field name to value, holding
 * "Id" and "type" too.
 */
public class Store {

    /** The organization id every session belongs to. */
    public static final String ORG_ID = "00D000000000001AAA";

    private final Settings settings;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> records = new ConcurrentHashMap<>();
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

    /** The records of a type, by id, in insertion order. */
    public Map<String, Map<String, Object>> records(String type) {
        return records.computeIfAbsent(type, t -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** A new 18-character id for a type, starting with the type's key prefix. */
    public String newId(String prefix) {
        String n = Long.toString(sequence.incrementAndGet(), 36).toUpperCase();
        String id = prefix + "000000000000000".substring(prefix.length() + n.length()) + n;
        return id + "AAA";
    }
}
