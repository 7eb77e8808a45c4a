// Stand-in of the CRM web service: the REST push to a streaming channel,
// POST /services/data/v<version>/sobjects/StreamingChannel/<id>/push.
package standin.crm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Publishes each pushed payload on the channel record's Name, to every subscriber (userIds are not
 * told apart), and answers one {fanoutCount, userOnlineStatus} per event.
 */
public class PushServlet extends HttpServlet {

    private static final Pattern PATH = Pattern.compile("/v[\\d.]+/sobjects/StreamingChannel/(\\w+)/push");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;
    private final Streaming streaming;

    public PushServlet(Store store, Streaming streaming) {
        this.store = store;
        this.streaming = streaming;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher path = PATH.matcher(String.valueOf(request.getPathInfo()));
        String auth = String.valueOf(request.getHeader("Authorization"));
        Object reply;
        if (!auth.startsWith("Bearer ") || store.user(auth.substring(7)) == null) {
            response.setStatus(401);
            reply = error("INVALID_SESSION_ID", "Session expired or invalid");
        } else if (!path.matches() || !store.records("StreamingChannel").containsKey(path.group(1))) {
            response.setStatus(404);
            reply = error("NOT_FOUND", "The requested resource does not exist");
        } else {
            String channel = (String) store.records("StreamingChannel").get(path.group(1)).get("Name");
            List<Map<String, Object>> results = new ArrayList<>();
            for (JsonNode event : JSON.readTree(request.getInputStream()).path("pushEvents")) {
                Map<String, Object> result = new HashMap<>();
                result.put("fanoutCount", streaming.publish(channel, null, "payload", event.path("payload").asText()));
                // userOnlineStatus is always an empty map here, whereas the service maps each
                // listed user id to whether that user is online.
                result.put("userOnlineStatus", new HashMap<>());
                results.add(result);
            }
            reply = results;
        }
        response.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(response.getOutputStream(), reply);
    }

    private static List<Map<String, String>> error(String code, String message) {
        Map<String, String> error = new HashMap<>();
        error.put("errorCode", code);
        error.put("message", message);
        List<Map<String, String>> errors = new ArrayList<>();
        errors.add(error);
        return errors;
    }
}
