// Stand-in of the CRM web service: its streaming API, Bayeux (CometD) on /cometd/<version>.
package standin.crm;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometDServlet;
import org.cometd.server.DefaultSecurityPolicy;

/**
 * Keeps each channel's events with replay ids 1, 2, ... and serves them over Bayeux. A handshake
 * needs a live session ("Authorization: OAuth <session id>", else 403); once that session has
 * ended, a connect fails with 401 and no event reaches it. A subscription first gets the kept
 * events its replay extension asks for: -1 none, -2 all, n those after n. Each record created or
 * updated in the store that a PushTopic's query matches is sent on /topic/<its Name>.
 */
public class Streaming extends CometDServlet {

    private static final String SESSION = "sessionId";

    private final Store store;
    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
    private volatile BayeuxServer bayeux;

    public Streaming(Store store) {
        this.store = store;
        store.addListener(this::saved);
    }

    private void saved(String type, Map<String, Object> record, boolean created) {
        for (Map<String, Object> topic : new ArrayList<>(store.records("PushTopic").values())) {
            try {
                Soql query = Soql.parse((String) topic.get("Query"));
                if (query.type().equals(type) && query.matches(record)) {
                    publish("/topic/" + topic.get("Name"), created ? "created" : "updated", "sobject", query.select(record));
                }
            } catch (SoapFault e) {
                // a topic whose query does not parse sends nothing
            }
        }
    }

    @Override
    public void init() throws ServletException {
        super.init();
        BayeuxServer server = getBayeux();
        server.setSecurityPolicy(new DefaultSecurityPolicy() {
            @Override
            public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
                String auth = server.getContext().getHeader("Authorization");
                session.setAttribute(SESSION, auth != null && auth.startsWith("OAuth ") ? auth.substring(6) : null);
                // a broadcast is checked here, against each receiving session
                session.addExtension(new ServerSession.Extension.Adapter() {
                    @Override
                    public ServerMessage send(ServerSession to, ServerMessage message) {
                        return live(to) ? message : null;
                    }
                });
                return live(session);
            }
        });
        server.addExtension(new BayeuxServer.Extension.Adapter() {
            @Override
            public boolean sendMeta(ServerSession to, ServerMessage.Mutable reply) {
                if (Channel.META_CONNECT.equals(reply.getChannel()) && !live(to)) {
                    reply.setSuccessful(false);
                    reply.put(Message.ERROR_FIELD, "401::Authentication invalid");
                    reply.getAdvice(true).put(Message.RECONNECT_FIELD, Message.RECONNECT_NONE_VALUE);
                }
                return true;
            }
        });
        server.addListener(new BayeuxServer.SubscriptionListener() {
            @Override
            public void subscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
                replay(session, channel.getId(), message.getExt());
            }

            @Override
            public void unsubscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
            }
        });
        bayeux = server;
    }

    private boolean live(ServerSession session) {
        return session == null || store.user((String) session.getAttribute(SESSION)) != null;
    }

    private void replay(ServerSession session, String channel, Map<String, Object> ext) {
        Object replay = ext == null ? null : ext.get("replay");
        Object from = replay instanceof Map ? ((Map<?, ?>) replay).get(channel) : null;
        if (from instanceof Number && ((Number) from).longValue() != -1) {
            long after = Math.max(((Number) from).longValue(), 0);
            List<Map<String, Object>> kept = kept(channel);
            synchronized (kept) {
                for (Map<String, Object> data : kept.subList((int) Math.min(after, kept.size()), kept.size())) {
                    session.deliver(null, channel, data);
                }
            }
        }
    }

    private List<Map<String, Object>> kept(String channel) {
        return events.computeIfAbsent(channel, c -> new ArrayList<>());
    }

    /**
     * Keeps an event ({"event": {createdDate, replayId[, type]}, key: value}) on a channel and
     * sends it to the channel's subscribers; returns how many live subscribers it reached.
     */
    public int publish(String channel, String type, String key, Object value) {
        List<Map<String, Object>> kept = kept(channel);
        synchronized (kept) {
            Map<String, Object> event = new HashMap<>();
            event.put("createdDate", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
            event.put("replayId", kept.size() + 1L);
            if (type != null) {
                event.put("type", type);
            }
            Map<String, Object> data = new HashMap<>();
            data.put("event", event);
            data.put(key, value);
            kept.add(data);
            if (bayeux == null) {
                return 0;
            }
            bayeux.createChannelIfAbsent(channel);
            ServerChannel serverChannel = bayeux.getChannel(channel);
            serverChannel.publish(null, data);
            return (int) serverChannel.getSubscribers().stream().filter(this::live).count();
        }
    }
}
