/*
 * Subscribes to a streaming channel with replay on a single background thread started by onStart.
 * The starting replay id comes from the configured option or, with automatic replay or after a
 * reconnect, from the last position stored for the user and channel in the StreamingObjectStore,
 * which is first swept of entries older than 25 hours when it is partitioned. A session-event
 * listener on each client rebuilds it after a lost connection, and the SOAP connection too after a
 * lost session. onStop, doStart and disconnectBayeuxClient synchronize on this source.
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
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.util.store.ObjectStorePartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayStreamingChannelSource extends Source<Object, Attributes> {

  private static final Logger logger = LoggerFactory.getLogger(ReplayTopicSource.class);
  /**
   * Every read and sweep here asks the store manager for the store under this name.
   */
  private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";
  @Parameter
  private String streamingChannel;
  @Parameter
  private ReplayOption replayParam;
  @Parameter
  private String replayIdParam;
  @Parameter
  private boolean autoReplayParam;
  @Connection
  private SOAPConnection connection;
  @Inject
  private MuleContext muleContext;

  /**
   * Channel-to-replay-id map given to the replay extension when a client has no extensions;
   * otherwise ids go into the existing extension's map.
   */
  private Map<String, Long> replayMap = new HashMap<>();
  private SalesforceBayeuxClient bayeuxClient;
  /**
   * doStart checks isShutdown, so a reconnect that arrives after onStop subscribes nothing.
   */
  private ExecutorService executor;

  @Override
  public synchronized void onStop() {
    try {
      disconnectBayeuxClient();
    }
    finally {
      // The wait for the start task is capped at three seconds; an interrupt during it is rethrown
      // unchecked.
      executor.shutdownNow();
      try {
        executor.awaitTermination(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Clearing the field makes a second call do nothing; both listener callbacks call it before
   * building a new client.
   */
  private synchronized void disconnectBayeuxClient() {
    if (bayeuxClient != null) {
      bayeuxClient.unsubscribe(getChannel(streamingChannel));
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  @Override
  public void onStart(SourceCallback<Object, Attributes> callback) {
    // Any exception from subscribing is handed to onSourceException rather than thrown from
    // onStart.
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        try {
          doStart(callback, false);
        } catch (Exception e) {
          callback.onSourceException(e);
        }
      }
    };
    executor = Executors.newSingleThreadExecutor();
    executor.execute(runnable);
  }

  /**
   * Without a session id, or once the source is stopped, this does nothing: no client, no listener
   * and no error. The listener is added only after subscribing, so it is attached to the client
   * just created. It holds the same lock as onStop, so a stop waits for a subscription under way.
   */
  private synchronized void doStart(final SourceCallback<Object, Attributes> callback, boolean isReconnect)
      throws SalesforceException {
    final String channelName = getChannel(streamingChannel);
    if (readyToSubscribe() && !executor.isShutdown()) {
      createBayeuxClient(channelName, callback, connection.getParamsBundle().getUserName(), autoReplayParam, isReconnect);
      installSessionEventListener(callback, channelName);
    }
  }

  private void installSessionEventListener(final SourceCallback<Object, Attributes> callback, final String channelName) {
    // Both callbacks drop the current client and rerun doStart with isReconnect true, so
    // getStartReplayId is consulted for the new subscription. A lost session also replaces the
    // connection first, wrapping a ConnectionException as SalesforceException.
    BayeuxSessionEventListener listener = new BayeuxSessionEventListener() {

      @Override
      public void handleSessionDown() throws SalesforceException {
        try {
          disconnectBayeuxClient();
          recreateSOAPConnection();
          doStart(callback, true);
        } catch (ConnectionException e) {
          throw new SalesforceException(e);
        }
      }

      @Override
      public void handleConnectionDown() throws SalesforceException {
        disconnectBayeuxClient();
        doStart(callback, true);
      }
    };

    // Each rebuild through doStart attaches a fresh listener to the new client.
    bayeuxClient.addConnectionListener(listener);
  }

  private void recreateSOAPConnection() throws ConnectionException {
    // Replacing the field makes readyToSubscribe and the next client use the new connection.
    connection = (SOAPConnection) connection.getSourceConnectionProvider().connect();
  }

  /**
   * "foo" becomes "/foo" and "/foo" is unchanged.
   */
  private String getChannel(String topic) {
    return topic.startsWith("/") ? topic : "/" + topic;
  }

  /**
   * FROM_REPLAY_ID takes replayIdParam; any other option supplies its own value. The text is then
   * evaluated as an expression and validated into a Long.
   */
  private Long computeReplayId() throws SalesforceException {
    String processedReplayId = replayIdParam;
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
    return connection.getPartnerConnection() != null && connection.getPartnerConnection().getConfig() != null
        ? connection.getPartnerConnection().getConfig().getSessionId() : null;
  }

  /**
   * Stored positions are used when automatic replay is on, and on every reconnect.
   */
  private void createBayeuxClient(String topicReference, SourceCallback callback, String username, boolean automaticReplay,
                                  boolean isReconnect)
      throws SalesforceException {
    // Computed first, so an invalid replay id fails before the store or client is touched.
    Long replayId = computeReplayId();

    ObjectStore<Serializable> streamingObjectStore = getStreamingObjectStore();
    try {
      cleanupStreamingObjectStore();
    } catch (ObjectStoreException e) {
      logger.error("Exception occured while performing streaming object store cleanup.", e);
    }
    SalesforceBayeuxMessageListener listener =
        new SalesforceBayeuxReplayMessageListener(callback, streamingObjectStore, username);

    bayeuxClient = connection.getBayeuxClientWithReplay();
    Long processedReplayId = replayId;
    if (automaticReplay || isReconnect) {
      // The store key joins the user and the channel, for example "user1" + "/foo" gives
      // "user1/foo".
      processedReplayId = getStartReplayId(streamingObjectStore, username + topicReference, replayId);
    }
    // The first subscription on a client installs the replay extension; later ones add their
    // channel to the existing one, which must be the first extension since it is cast.
    if (bayeuxClient.getExtensions().isEmpty()) {

      replayMap.put(topicReference, processedReplayId);
      bayeuxClient.addExtension(new SalesforceReplayExtension(replayMap));
    } else {

      SalesforceReplayExtension salesForceReplayExtension =
          (SalesforceReplayExtension) bayeuxClient.getExtensions().get(0);
      salesForceReplayExtension.getDataMap().put(topicReference, processedReplayId);
    }
    bayeuxClient.handshake();
    bayeuxClient.subscribe(topicReference, listener);
  }

  private ObjectStore<Serializable> getStreamingObjectStore() {
    return (ObjectStore<Serializable>) muleContext.getObjectStoreManager().getObjectStore(STREAMING_OBJECT_STORE, true);
  }

  private void cleanupStreamingObjectStore() throws ObjectStoreException {
    logger.info("Starting cleanup for streaming object store");
    ObjectStore<Serializable> objectStore = getStreamingObjectStore();
    // Keys are listed only through ObjectStorePartition; other stores are not swept.
    if (objectStore instanceof ObjectStorePartition) {
      // The lock is a class object, not this source, so sweeps from separate instances of this
      // source run one at a time.
      synchronized (ReplayTopicSource.class) {
        List<Serializable> keys = ((ObjectStorePartition) objectStore).allKeys();

        for (Serializable key : keys) {
          if (key instanceof String) {
            Serializable entry = objectStore.retrieve(key);
            if (entry instanceof Map) {
              // Entries are maps with the last event's millisecond time as text; entries without
              // it are kept.
              String timestamp = (String) ((Map) entry).get("eventTimestamp");
              if (timestamp != null) {
                // An entry stamped 26 hours ago has a lifetime of 93,600,000 ms and is removed;
                // one stamped 24 hours ago, 86,400,000 ms, stays.
                long entryLifetime = System.currentTimeMillis() - Long.valueOf(timestamp);
                // 25 hours: the 24 hour durability window plus one hour
                if (entryLifetime > 90000000L) {
                  // entry has expired
                  logger.info("Removing old entry: " + entry.toString());
                  objectStore.remove(key);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Chooses the replay id to resume from for one store key. A read failure, a missing entry,
   * timestamp or replay id, or a last event 24 hours old or more all fall back to initialReplayId.
   */
  private long getStartReplayId(ObjectStore<Serializable> streamingObjectStore, String entryKey, Long initialReplayId) {
    Map<String, String> entry = null;
    synchronized (streamingObjectStore) {
      try {
        entry = (Map<String, String>) streamingObjectStore.retrieve(entryKey);
      } catch (ObjectStoreException e) {
        logger.warn("Streaming entry with key: " + entryKey
            + " could not be retrieved. Replaying based on selected replay option.", e);
        return initialReplayId.longValue();
      }
    }
    if (entry == null) {
      logger.warn("Streaming entry with key: " + entryKey
          + " could not be retrieved. Replaying based on selected replay option.");
      return initialReplayId.longValue();
    }
    String lastEventTimestamp = entry.get("eventTimestamp");
    if (lastEventTimestamp == null) {
      logger.error("Timestamp for the last processed event is missing. Replaying based on selected replay option.");
      return initialReplayId.longValue();
    }
    if (isDurabilityTimeFrameStillActive(lastEventTimestamp)) {
      String lastReplayId = entry.get("replayId");
      if (lastReplayId == null) {
        logger.error("Replay id for the last processed event is missing. Replaying based on selected replay option.");
        return initialReplayId.longValue();
      }
      long resultReplayId = Long.parseLong(lastReplayId);
      // A PROCESSED entry returns the stored id unchanged; any other status, even none, returns
      // one less. Stored 120 gives 120 when processed and 119 otherwise.
      if (StreamingEventStatus.PROCESSED.toString().equals(entry.get("eventStatus"))) {
        return resultReplayId;
      } else {
        return resultReplayId - 1;
      }
    }
    return initialReplayId.longValue();
  }

  /**
   * True while under 24 hours have passed; a non-numeric timestamp throws NumberFormatException.
   */
  private boolean isDurabilityTimeFrameStillActive(String lastEventTimestamp) {
    long lastTime = Long.parseLong(lastEventTimestamp);
    // events are kept for 24 hours
    return (System.currentTimeMillis() - lastTime) < 86400000L;
  }
}
