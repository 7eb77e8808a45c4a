/*
 * Runs StreamOperations: publishing a push topic, publishing a streaming channel and pushing
 * generic events to a channel. The three public static helpers build a new StreamOperations and
 * StreamConfiguration on each call, so they work without an instance of this class. The tests
 * check the records these calls create in the Store of StandIn.server(), and the error type
 * returned for an unknown channel.
 */
package org.mule.extension.salesforce.internal.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.api.SaveResult;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.config.StreamConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.extension.api.exception.ModuleException;

public class StreamOperationsTest {

  private final StreamOperations operations = new StreamOperations();
  private final StreamConfiguration config = new StreamConfiguration();

  /**
   * Sets only the topic name and query, then returns the single SaveResult for the new topic.
   */
  public static SaveResult publishTopic(SOAPConnection connection, String name, String query) {
    PublishTopicRequest request = new PublishTopicRequest();
    request.setTopicName(name);
    request.setQuery(query);
    return new StreamOperations().publishTopic(new StreamConfiguration(), connection, request);
  }

  public static String publishChannel(SOAPConnection connection, String name) {
    // Publishes a channel with description "test" and returns the id from the first SaveResult.
    return new StreamOperations().publishStreamingChannel(new StreamConfiguration(), connection, name, null, "test").get(0).getId();
  }

  public static List<PushEventResult> push(SOAPConnection connection, String channelId, String payload) {
    GenericStreamingEvent event = new GenericStreamingEvent();
    event.setPayload(payload);
    // The event gets an empty user-id list and one payload, and is pushed alone to the given
    // channel.
    event.setUserIds(Collections.emptyList());
    return new StreamOperations().pushGenericEvent(new StreamConfiguration(), connection, Collections.singletonList(event), channelId);
  }

  @Test
  void publishTopicCreatesPushTopic() throws Exception {
    SaveResult result = publishTopic(StandIn.basic(), "opsTopic", "SELECT Id, Name FROM Account");
    assertTrue(result.isSuccess());
    Map<String, Object> topic = StandIn.server().store().get(result.getId());
    assertEquals("opsTopic", topic.get("Name"));
    assertEquals("SELECT Id, Name FROM Account", topic.get("Query"));
    // The stored topic's ApiVersion comes back as the String "39.0".
    assertEquals("39.0", topic.get("ApiVersion"));
  }

  @Test
  void publishStreamingChannelCreatesChannel() throws Exception {
    List<SaveResult> results =
        operations.publishStreamingChannel(config, StandIn.basic(), "/u/opsChannel", null, "test channel");
    assertEquals(1, results.size());
    assertTrue(results.get(0).isSuccess());
    assertEquals("/u/opsChannel", StandIn.server().store().get(results.get(0).getId()).get("Name"));
  }

  @Test
  void pushGenericEventReachesChannel() throws Exception {
    SOAPConnection connection = StandIn.basic();
    List<PushEventResult> results = push(connection, publishChannel(connection, "/u/opsPush"), "hello");
    assertEquals(1, results.size());
    // One result comes back for the one event, with a fan-out count of 0 because nothing in this
    // test subscribes to the channel.
    assertEquals(0, results.get(0).getFanoutCount());
  }

  @Test
  void pushToUnknownChannelIsConnectivityError() throws Exception {
    // The channel id was never published, and the push fails with the CONNECTIVITY type rather
    // than a request-data error.
    ModuleException e = assertThrows(ModuleException.class, () -> push(StandIn.basic(), "0M6000000000000AAA", "lost"));
    assertEquals(SalesforceErrorType.CONNECTIVITY, e.getType());
  }
}
