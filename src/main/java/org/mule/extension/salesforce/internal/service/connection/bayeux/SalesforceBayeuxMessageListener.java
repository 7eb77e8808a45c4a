/*
 * For each message on a subscribed channel, it builds attributes that hold the channel name. When
 * the data has an "event" map, the attributes also hold that map's replayId, createdDate and type.
 * The output handed to the callback is the data's "sobject" map if there is one, otherwise the
 * whole data map.
 */
package org.mule.extension.salesforce.internal.service.connection.bayeux;

import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.common.HashMapMessage;
import org.mule.modules.salesforce.StreamingEventInboundAttributes;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each event to the source callback: the record of a topic event, or the whole data (payload
 * and event) of a streaming channel event, with the event's attributes.
 */
public class SalesforceBayeuxMessageListener implements ClientSessionChannel.MessageListener {

  private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxMessageListener.class);

  private final SourceCallback callback;

  public SalesforceBayeuxMessageListener(SourceCallback callback) {
    this.callback = callback;
  }

  /**
   * Failures are logged, so they never reach the CometD client.
   */
  @Override
  public void onMessage(ClientSessionChannel channel, Message message) {
    try {
      // A message of another Message type is copied into a HashMapMessage so that getDataAsMap is
      // available.
      processHashMapMessage(message instanceof HashMapMessage ? (HashMapMessage) message : new HashMapMessage(message));
    } catch (Exception e) {
      logger.error("Unable to process the event received on " + message.getChannel(), e);
    }
  }

  public void processHashMapMessage(HashMapMessage message) throws Exception {
    Map<String, Object> data = message.getDataAsMap();
    StreamingEventInboundAttributes attributes = new StreamingEventInboundAttributes();
    attributes.setAttribute("channel", message.getChannel());
    Map<String, Object> event = (Map<String, Object>) data.get("event");
    if (event != null) {
      attributes.setAttribute("replayId", event.get("replayId"));
      attributes.setAttribute("createdDate", event.get("createdDate"));
      attributes.setAttribute("type", event.get("type"));
    }
    Object sobject = data.get("sobject");
    // For data {"event":{"replayId":7},"sobject":{"Id":"a"}}, the output is {"Id":"a"} with
    // replayId 7. For data with a payload and no sobject map, the output is the whole data,
    // payload and event together.
    processSObject(sobject instanceof Map ? (Map) sobject : data, attributes);
  }

  public void processSObject(Map sobject, StreamingEventInboundAttributes attributes) throws Exception {
    callback.handle(Result.builder().output(sobject).attributes(attributes).build());
  }
}
