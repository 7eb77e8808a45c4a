/*
 * Records per-channel replay progress in an object store around each streaming event that the
 * parent listener handles. Both processing paths build a key from the configured username and the
 * event's channel. They write an UNPROCESSED entry carrying the event's replayId, delegate to the
 * superclass, then overwrite the entry as PROCESSED. Each entry is a HashMap holding replayId,
 * eventStatus and eventTimestamp. Every read-modify-write of the shared store happens under a lock
 * on the store instance.
 */
package org.mule.extension.salesforce.internal.service.connection.bayeux;

import java.util.HashMap;
import java.util.Map;

import org.cometd.common.HashMapMessage;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.modules.salesforce.StreamingEventInboundAttributes;
import org.mule.modules.salesforce.StreamingEventStatus;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceBayeuxReplayMessageListener extends SalesforceBayeuxMessageListener {

  private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxMessageListener.class);

  private ObjectStore<java.io.Serializable> objectStore;

  private String username;

  /**
   * Constructs a SalesforceBayeuxReplayMessageListener.
   *
   * @param callback
   * @param objectStore
   * @param username
   */
  public SalesforceBayeuxReplayMessageListener(SourceCallback callback, ObjectStore<java.io.Serializable> objectStore,
      String username) {
    super(callback);
    this.objectStore = objectStore;
    this.username = username;
  }

  /**
   * Stores given arguments into object store.
   *
   * @param key
   * @param replayId
   * @param status {@link StreamingEventStatus}
   */
  private void addReplayDataToObjectStore(String key, String replayId, StreamingEventStatus status) throws ObjectStoreException {
    HashMap<String, String> replayEntry = null;
    boolean exists = false;

    // Locking on the store object makes retrieve, remove and store one step for any thread that
    // locks the same store instance, so two events on one channel cannot interleave their updates.
    synchronized (objectStore) {
      try {
        // A missing key shows up as an ObjectStoreException from retrieve; any such exception is
        // treated as absence, and a fresh map is created instead of failing the event.
        replayEntry = (HashMap<String, String>) objectStore.retrieve(key);
        exists = true;
      } catch (ObjectStoreException e) {
        logger.info("Entry with key: " + key + " does not exist in object store. The entry will be created.", e);
        replayEntry = new HashMap<>();
      }

      replayEntry.put("replayId", replayId);
      replayEntry.put("eventStatus", status.toString());
      replayEntry.put("eventTimestamp", Long.toString(System.currentTimeMillis()));

      // The old entry is removed first so that the updated map is stored again under the same key.
      if (exists) {
        objectStore.remove(key);
      }
      objectStore.store(key, replayEntry);
    }
  }

  @Override
  public void processSObject(Map sobject, StreamingEventInboundAttributes inboundProperties) throws Exception {
    String key = createKey((String) inboundProperties.getAttribute("channel"));

    addReplayDataToObjectStore(key,
                               Long.toString((Long) inboundProperties.getAttribute("replayId")),
                               StreamingEventStatus.UNPROCESSED);
    // If the parent's processing throws, the PROCESSED write below is skipped and the entry stays
    // UNPROCESSED with this event's replayId.
    super.processSObject(sobject, inboundProperties);
    addReplayDataToObjectStore(key,
                               Long.toString((Long) inboundProperties.getAttribute("replayId")),
                               StreamingEventStatus.PROCESSED);

  }

  @Override
  public void processHashMapMessage(HashMapMessage message) throws Exception {
    String key = createKey((String) message.get("channel"));
    // Expects the message shape data.event.replayId with replayId as a Long; a missing level
    // throws NullPointerException before anything is stored.
    Map data = (HashMap<String, Object>) message.get("data");
    Map event = (Map<String, Object>) data.get("event");
    String replayId = Long.toString((Long) event.get("replayId"));
    addReplayDataToObjectStore(key, replayId, StreamingEventStatus.UNPROCESSED);
    super.processHashMapMessage(message);
    addReplayDataToObjectStore(key, replayId, StreamingEventStatus.PROCESSED);
  }

  /**
   * Generate key to uniquely identify a specific channel for the configured username.
   *
   * @param channelName
   * @return key for specific channel
   */
  private String createKey(String channelName) {
    // Plain concatenation with no separator, e.g. username "alice" and channel "/topic/X" give the
    // key "alice/topic/X".
    return this.username + channelName;
  }
}
