/*
 * Runs a streaming source that subscribes to one topic channel through a Bayeux client and picks
 * the replay id the subscription starts from. onStart hands doStart to a single-thread executor;
 * doStart, when a session id exists, builds the client, registers the replay id with the replay
 * extension, handshakes, subscribes and attaches a session listener that tears down and
 * resubscribes on loss. The instance-synchronized methods share bayeuxClient, connection,
 * replayMap and executor, and a shared object store keyed by user and channel records the last
 * event, which automatic replay and reconnects resume from.
 */
package org.mule.extension.salesforce.internal.source;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.BayeuxSessionEventListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxReplayMessageListener;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.SalesforceReplayExtension;
import org.mule.modules.salesforce.StreamingEventStatus;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.modules.salesforce.validator.dto.ReplayOptionsValidator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.util.store.ObjectStorePartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to a topic from a replay position: only new events, every event kept, a given replay
 * id, or (with automatic replay) the last event this user processed on the topic.
 */
@Alias("replayTopic")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class ReplayTopicSource extends Source<Object, Attributes> {

  private static final Logger logger = LoggerFactory.getLogger(ReplayTopicSource.class);
  /**
   * Name of the object store that the replay message listener writes to and that getStartReplayId
   * and the cleanup read.
   */
  private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";
  @Parameter
  private String topic;
  /**
   * Any option other than FROM_REPLAY_ID supplies its own replay value, and replayIdParam is then
   * ignored.
   */
  @Parameter
  private ReplayOption replayParam;
  /**
   * Read only for FROM_REPLAY_ID; it is evaluated as an expression and validated before use.
   */
  @Parameter
  private String replayIdParam;
  /**
   * When true, even the first subscription resumes from the stored replay id instead of the
   * computed one.
   */
  @Parameter
  private boolean autoReplayParam;
  /**
   * Replaced by a freshly connected instance when the session goes down.
   */
  @Connection
  private SOAPConnection connection;
  @Inject
  private MuleContext muleContext;

  /**
   * Channel name to starting replay id, handed by reference to the replay extension.
   */
  private Map<String, Long> replayMap = new HashMap<>();
  /**
   * Null while disconnected; set by createBayeuxClient and cleared by disconnectBayeuxClient.
   */
  private SalesforceBayeuxClient bayeuxClient;
  /**
   * Created in onStart; once it is shut down, doStart subscribes no more, so a reconnect racing
   * with stop does nothing.
   */
  private ExecutorService executor;

  @Override
  public synchronized void onStop() {
    try {
      disconnectBayeuxClient();
    } finally {
      // Interrupts the subscribing thread and waits up to 3 seconds for it; an interrupt while
      // waiting is rethrown unchecked.
      executor.shutdownNow();
      try {
        executor.awaitTermination(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The null check makes repeated calls harmless; stop and both session callbacks call it.
   */
  private synchronized void disconnectBayeuxClient() {
    if (bayeuxClient != null) {
      bayeuxClient.unsubscribe(getChannel(topic));
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  /**
   * Subscribing runs on its own thread; failures reach the flow through onSourceException.
   */
  @Override
  public void onStart(SourceCallback<Object, Attributes> callback) {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        try {
          // false marks a first start, so the stored replay id is used only when automatic replay
          // is on.
          doStart(callback, false);
        } catch (Exception e) {
          callback.onSourceException(e);
        }
      }
    };
    // A new executor on every start, which onStop later shuts down.
    executor = Executors.newSingleThreadExecutor();
    executor.execute(runnable);
  }

  private synchronized void doStart(final SourceCallback<Object, Attributes> callback, boolean isReconnect)
      throws SalesforceException {
    final String channelName = getChannel(topic);
    // Without a session id nothing is subscribed and no error is raised; the shutdown check stops
    // a start queued behind onStop, since both hold the instance lock.
    if (readyToSubscribe() && !executor.isShutdown()) {
      createBayeuxClient(channelName, callback, connection.getParamsBundle().getUserName(), autoReplayParam, isReconnect);
      // Installed after createBayeuxClient because the listener attaches to the client it just
      // created.
      installSessionEventListener(callback);
    }
  }

  /**
   * A lost session rebuilds the SOAP connection before resubscribing; a lost connection only
   * resubscribes.
   */
  private void installSessionEventListener(final SourceCallback<Object, Attributes> callback) {
    BayeuxSessionEventListener listener = new BayeuxSessionEventListener() {

      @Override
      public void handleSessionDown() throws SalesforceException {
        try {
          disconnectBayeuxClient();
          // The new connection replaces the field, so the following doStart takes its user name
          // and Bayeux client from it.
          connection = (SOAPConnection) connection.getSourceConnectionProvider().connect();
          // true makes the restart resume from the stored replay id even when automatic replay is
          // off.
          doStart(callback, true);
        } catch (ConnectionException e) {
          throw new SalesforceException(e);
        }
      }

      @Override
      public void handleConnectionDown() throws SalesforceException {
        disconnectBayeuxClient();
        // The existing connection is kept; only the Bayeux client is rebuilt.
        doStart(callback, true);
      }
    };

    bayeuxClient.addConnectionListener(listener);
  }

  /**
   * "foo" and "/foo" both become "/topic/foo".
   */
  private String getChannel(String topic) {
    return topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
  }

  /**
   * Every option except FROM_REPLAY_ID uses its own value instead of replayIdParam.
   */
  private Long computeReplayId() throws SalesforceException {
    String processedReplayId = replayIdParam;
    // For example FROM_REPLAY_ID with replayIdParam "5" evaluates and validates "5"; any other
    // option discards replayIdParam and uses the option's value.
    if (!ReplayOption.FROM_REPLAY_ID.equals(replayParam)) {
      processedReplayId = replayParam.getValue();
    }

    processedReplayId = SalesforceUtils.evaluateReplayIdExpression(muleContext, processedReplayId);
    return ReplayOptionsValidator.validateReplayId(processedReplayId);
  }

  public boolean readyToSubscribe() {
    return retrieveSessionId() != null;
  }

  public String retrieveSessionId() {
    // Null when the partner connection or its config is missing, which readyToSubscribe reads as
    // not ready.
    return connection.getPartnerConnection() != null && connection.getPartnerConnection().getConfig() != null
        ? connection.getPartnerConnection().getConfig().getSessionId() : null;
  }

  private void createBayeuxClient(String topicReference, SourceCallback callback, String username, boolean automaticReplay,
                                  boolean isReconnect)
      throws SalesforceException {
    // Computed first, so an invalid replay id throws before the client or the store is touched.
    Long replayId = computeReplayId();

    ObjectStore<Serializable> streamingObjectStore = getStreamingObjectStore();
    try {
      // A failed cleanup is only logged; the subscription still goes ahead.
      cleanupStreamingObjectStore();
    } catch (ObjectStoreException e) {
      logger.error("Exception occured while performing streaming object store cleanup.", e);
    }
    // Records the events received under this user in the streaming store, which is where
    // getStartReplayId later reads them.
    SalesforceBayeuxMessageListener listener =
        new SalesforceBayeuxReplayMessageListener(callback, streamingObjectStore, username);

    bayeuxClient = connection.getBayeuxClientWithReplay();
    Long processedReplayId = replayId;
    if (automaticReplay || isReconnect) {
      // The store key joins the user and the channel, e.g. "user1/topic/foo".
      processedReplayId = getStartReplayId(streamingObjectStore, username + topicReference, replayId);
    }
    // The first subscription on a client registers the extension over replayMap; later ones put
    // the channel into the data map of the client's first extension, taken as the replay
    // extension.
    if (bayeuxClient.getExtensions().isEmpty()) {
      replayMap.put(topicReference, processedReplayId);
      bayeuxClient.addExtension(new SalesforceReplayExtension(replayMap));
    } else {
      SalesforceReplayExtension salesForceReplayExtension =
          (SalesforceReplayExtension) bayeuxClient.getExtensions().get(0);
      salesForceReplayExtension.getDataMap().put(topicReference, processedReplayId);
    }
    // The handshake comes first so the replay id is in place before subscribing.
    bayeuxClient.handshake();
    // Events for the channel reach the flow through the replay listener.
    bayeuxClient.subscribe(topicReference, listener);
  }

  private ObjectStore<Serializable> getStreamingObjectStore() {
    return (ObjectStore<Serializable>) muleContext.getObjectStoreManager().getObjectStore(STREAMING_OBJECT_STORE, true);
  }

  /**
   * Removes the entries stored more than 25 hours ago (the 24 hour durability window plus one
   * hour).
   */
  private void cleanupStreamingObjectStore() throws ObjectStoreException {
    logger.info("Starting cleanup for streaming object store");
    ObjectStore<Serializable> objectStore = getStreamingObjectStore();
    // Only a partition can list its keys, so other store kinds are left untouched; the class-level
    // lock keeps sources in the same class loader from cleaning at once.
    if (objectStore instanceof ObjectStorePartition) {
      synchronized (ReplayTopicSource.class) {
        List<Serializable> keys = ((ObjectStorePartition) objectStore).allKeys();
        for (Serializable key : keys) {
          if (key instanceof String) {
            Serializable entry = objectStore.retrieve(key);
            if (entry instanceof Map) {
              String timestamp = (String) ((Map) entry).get("eventTimestamp");
              // Entries hold the epoch-millisecond time as a string; an entry stored at T is
              // removed once now exceeds T + 90,000,000 ms, while non-string keys, non-map entries
              // and entries without a timestamp are kept.
              if (timestamp != null && System.currentTimeMillis() - Long.valueOf(timestamp) > 90000000L) {
                logger.info("Removing old entry: " + entry.toString());
                objectStore.remove(key);
              }
            }
          }
        }
      }
    }
  }

  /**
   * The stored replay id while the 24 hour window lasts (one less when its event was not
   * processed), else the initial id.
   */
  private long getStartReplayId(ObjectStore<Serializable> streamingObjectStore, String entryKey, Long initialReplayId) {
    Map<String, String> entry = null;
    // Reading is done under the store's own monitor; a failed read falls back to the computed
    // replay id.
    synchronized (streamingObjectStore) {
      try {
        entry = (Map<String, String>) streamingObjectStore.retrieve(entryKey);
      } catch (ObjectStoreException e) {
        logger.warn("Streaming entry with key: " + entryKey
            + " could not be retrieved. Replaying based on selected replay option.", e);
        return initialReplayId.longValue();
      }
    }
    String lastEventTimestamp = entry.get("eventTimestamp");
    if (lastEventTimestamp == null) {
      logger.error("Timestamp for the last processed event is missing. Replaying based on selected replay option.");
      return initialReplayId.longValue();
    }
    // 86,400,000 ms is 24 hours; for example, an entry stored 10 hours ago with replayId "120"
    // yields 120 if PROCESSED, and 119 otherwise so that event 120 is delivered again.
    if (System.currentTimeMillis() - Long.parseLong(lastEventTimestamp) < 86400000L) {
      String lastReplayId = entry.get("replayId");
      if (lastReplayId == null) {
        logger.error("Replay id for the last processed event is missing. Replaying based on selected replay option.");
        return initialReplayId.longValue();
      }
      long resultReplayId = Long.parseLong(lastReplayId);
      if (StreamingEventStatus.PROCESSED.toString().equals(entry.get("eventStatus"))) {
        return resultReplayId;
      } else {
        return resultReplayId - 1;
      }
    }
    // Entries older than 24 hours are ignored in favour of the computed replay id.
    return initialReplayId.longValue();
  }
}
