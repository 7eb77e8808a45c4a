/*
 * Drives each streaming source end to end against the StandIn server. A test publishes a topic
 * with a SOQL query, or a streaming channel, through a SOAPConnection from StandIn.basic(). It
 * then injects the source's fields with StandIn.inject and starts the source with a callback that
 * queues every Result and every reported exception. Next it inserts a record or pushes an event
 * and reads the outcome back through next. JUnit 5 makes a new instance per test method, so each
 * test starts with an empty queue and an empty object store; the replay tests read that store
 * afterwards to check the saved position.
 */
package org.mule.extension.salesforce.internal.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mule.extension.salesforce.internal.operation.StreamOperationsTest.publishChannel;
import static org.mule.extension.salesforce.internal.operation.StreamOperationsTest.publishTopic;
import static org.mule.extension.salesforce.internal.operation.StreamOperationsTest.push;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mule.api.store.ObjectStoreManager;
import org.mule.extension.salesforce.StandIn;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.modules.salesforce.StreamingEventInboundAttributes;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

class StreamSourcesTest {

  /**
   * Holds Results and Throwables mixed, in the order the source handed them on; next tells them
   * apart by type.
   */
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
  private final SourceCallback<Object, Attributes> callback = new SourceCallback<Object, Attributes>() {

    @Override
    public void handle(Result<Object, Attributes> result) {
      events.add(result);
    }

    @Override
    public void onSourceException(Throwable exception) {
      events.add(exception);
    }
  };
  /**
   * Reaches the replay sources through the injected MuleContext lambda; tests read the saved
   * replay position from its "StreamingObjectStore" store under the user name followed by the
   * channel.
   */
  private final ObjectStoreManager stores = new ObjectStoreManager();

  /**
   * Like Runnable but allowed to throw, so next can take inserts and pushes that throw checked
   * exceptions.
   */
  private interface Trigger {
    void fire() throws Exception;
  }

  /** Fires the trigger (if any) until the source hands on an event, for at most 10 s. */
  private Result<Object, Attributes> next(Trigger trigger) throws Exception {
    // 20 rounds of a 500 ms poll give the 10 s bound. The trigger fires again each round, so an
    // event sent before the subscription is live is simply sent again. For example, account("sub")
    // may insert up to 20 records before one is seen.
    for (int i = 0; i < 20; i++) {
      if (trigger != null) {
        trigger.fire();
      }
      Object event = events.poll(500, TimeUnit.MILLISECONDS);
      // A reported exception fails the test at once, with it as the cause, instead of waiting out
      // the remaining rounds.
      if (event instanceof Throwable) {
        throw new AssertionError((Throwable) event);
      } else if (event != null) {
        return (Result<Object, Attributes>) event;
      }
    }
    // fail always throws; its generic return type only lets it stand as the return value.
    return fail("no event");
  }

  private static Object attribute(Result<Object, Attributes> result, String name) {
    return ((StreamingEventInboundAttributes) result.getAttributes()).getAttribute(name);
  }

  private static Trigger account(String name) {
    // Each firing inserts a new Account with only Name set, which is enough to match a topic that
    // filters on Name.
    return () -> StandIn.server().store().insert("Account", Collections.singletonMap("Name", name));
  }

  private <S extends Source<Object, Attributes>> S start(S source, SOAPConnection connection, String param, Object value)
      throws Exception {
    StandIn.inject(source, "connection", connection);
    StandIn.inject(source, param, value);
    // Only the replay sources take the replay option, the auto-replay flag and the MuleContext
    // whose object store keeps their position. The subscribe sources get just the connection and
    // one parameter.
    if (source instanceof ReplayTopicSource || source instanceof ReplayStreamingChannelSource) {
      StandIn.inject(source, "replayParam", ReplayOption.ALL);
      StandIn.inject(source, "autoReplayParam", true);
      StandIn.inject(source, "muleContext", (MuleContext) () -> stores);
    }
    // Events may arrive after onStart returns, which is why tests read them through next or a
    // timed poll rather than directly.
    source.onStart(callback);
    return source;
  }

  @Test
  void subscribeTopicReceivesCreatedRecord() throws Exception {
    SOAPConnection connection = StandIn.basic();
    publishTopic(connection, "subTopic", "SELECT Id, Name FROM Account WHERE Name = 'sub'");
    SubscribeTopicSource source = start(new SubscribeTopicSource(), connection, "topic", "subTopic");
    // The expected channel "/topic/subTopic" shows the source adds the /topic/ prefix to the bare
    // name "subTopic".
    Result<Object, Attributes> event = next(account("sub"));
    assertEquals("sub", ((Map<?, ?>) event.getOutput()).get("Name"));
    assertEquals("/topic/subTopic", attribute(event, "channel"));
    assertEquals("created", attribute(event, "type"));
    source.onStop();
  }

  @Test
  void replayTopicReplaysKeptEventsAndStoresPosition() throws Exception {
    SOAPConnection connection = StandIn.basic();
    publishTopic(connection, "replayTopic", "SELECT Id, Name FROM Account WHERE Name = 'replay'");
    // The record is created before the source starts, so only a replay of kept events can deliver
    // it; replayId 1 marks it as the topic's first event.
    account("replay").fire();
    ReplayTopicSource source = start(new ReplayTopicSource(), connection, "topic", "/replayTopic");
    Result<Object, Attributes> event = next(null);
    assertEquals("replay", ((Map<?, ?>) event.getOutput()).get("Name"));
    assertEquals(1L, attribute(event, "replayId"));
    source.onStop();
    // Read only after onStop: the replayId is kept as the text "1", beside the status PROCESSED.
    Map<?, ?> entry = (Map<?, ?>) stores.getObjectStore("StreamingObjectStore", true).retrieve(StandIn.USER + "/topic/replayTopic");
    assertEquals("1", entry.get("replayId"));
    assertEquals("PROCESSED", entry.get("eventStatus"));
  }

  @Test
  void subscribeStreamingChannelReceivesPushedEvent() throws Exception {
    SOAPConnection connection = StandIn.basic();
    String channelId = publishChannel(connection, "/u/subChannel");
    SubscribeStreamingChannelSource source =
        start(new SubscribeStreamingChannelSource(), connection, "streamingChannel", "u/subChannel");
    Result<Object, Attributes> event = next(() -> push(connection, channelId, "hello"));
    assertEquals("hello", ((Map<?, ?>) event.getOutput()).get("payload"));
    assertEquals("/u/subChannel", attribute(event, "channel"));
    source.onStop();
  }

  @Test
  void replayStreamingChannelReplaysPushedEventsThenResumesAfterProcessedOne() throws Exception {
    SOAPConnection connection = StandIn.basic();
    String channelId = publishChannel(connection, "/u/replayChannel");
    push(connection, channelId, "kept");
    ReplayStreamingChannelSource source =
        start(new ReplayStreamingChannelSource(), connection, "streamingChannel", "/u/replayChannel");
    Result<Object, Attributes> event = next(null);
    assertEquals("kept", ((Map<?, ?>) event.getOutput()).get("payload"));
    assertEquals(1L, attribute(event, "replayId"));
    source.onStop();
    push(connection, channelId, "new");
    // A new source on the same stores resumes after the processed event 1. So "kept" is not
    // delivered again, and the first event is "new".
    source = start(new ReplayStreamingChannelSource(), connection, "streamingChannel", "/u/replayChannel");
    assertEquals("new", ((Map<?, ?>) next(null).getOutput()).get("payload"));
    source.onStop();
  }

  @Test
  void sourceStoppedWhileSubscribingHandsOnNoEvent() throws Exception {
    SOAPConnection connection = StandIn.basic();
    String channelId = publishChannel(connection, "/u/stoppedChannel");
    // Stopped straight after starting, so an event pushed afterwards must never reach the callback
    // within 2 s.
    start(new ReplayStreamingChannelSource(), connection, "streamingChannel", "/u/stoppedChannel").onStop();
    push(connection, channelId, "late");
    assertEquals(null, events.poll(2, TimeUnit.SECONDS));
  }

  @Test
  void sourceReconnectsThroughProviderEachTimeSessionIsLost() throws Exception {
    SOAPConnection connection = StandIn.basic();
    publishTopic(connection, "lostTopic", "SELECT Id, Name FROM Account WHERE Name = 'lost'");
    SubscribeTopicSource source = start(new SubscribeTopicSource(), connection, "topic", "lostTopic");
    next(account("lost"));
    // Two rounds show that reconnecting works more than once. The queue is cleared each round so
    // that an event from before the expiry cannot satisfy next.
    for (int lost = 0; lost < 2; lost++) {
      StandIn.server().store().expireSessions();
      events.clear();
      // only a client on a new session gets events once the old one has ended
      assertEquals("lost", ((Map<?, ?>) next(account("lost")).getOutput()).get("Name"));
    }
    source.onStop();
  }

  @Test
  void replaySourceWithoutAutoReplayResumesAfterLostSession() throws Exception {
    SOAPConnection connection = StandIn.basic();
    String channelId = publishChannel(connection, "/u/resumeChannel");
    push(connection, channelId, "kept");
    // Started by hand rather than through start, so autoReplayParam is left at its default.
    ReplayStreamingChannelSource source = new ReplayStreamingChannelSource();
    StandIn.inject(source, "connection", connection);
    StandIn.inject(source, "streamingChannel", "/u/resumeChannel");
    StandIn.inject(source, "replayParam", ReplayOption.ALL);
    StandIn.inject(source, "muleContext", (MuleContext) () -> stores);
    source.onStart(callback);
    assertEquals("kept", ((Map<?, ?>) next(null).getOutput()).get("payload"));
    // Waits until the position is saved as PROCESSED, so that the resubscription after the expiry
    // has a position to resume from.
    while (!"PROCESSED".equals(((Map<?, ?>) stores.getObjectStore("StreamingObjectStore", true)
        .retrieve(StandIn.USER + "/u/resumeChannel")).get("eventStatus"))) {
      Thread.sleep(10);
    }
    StandIn.server().store().expireSessions();
    // A fresh session for pushing, since the sessions open so far were expired.
    SOAPConnection pusher = StandIn.basic();
    // the new subscription starts after the processed event, not again from the option
    assertEquals("new", ((Map<?, ?>) next(() -> push(pusher, channelId, "new")).getOutput()).get("payload"));
    source.onStop();
  }

  @Test
  void replayIdThatIsNotANumberIsReportedToTheFlow() throws Exception {
    ReplayTopicSource source = new ReplayTopicSource();
    StandIn.inject(source, "connection", StandIn.basic());
    StandIn.inject(source, "topic", "numberTopic");
    StandIn.inject(source, "replayParam", ReplayOption.FROM_REPLAY_ID);
    StandIn.inject(source, "replayIdParam", "latest");
    StandIn.inject(source, "muleContext", (MuleContext) () -> stores);
    source.onStart(callback);
    // Polled directly rather than through next, which would turn the reported Throwable into an
    // AssertionError; "latest" is not a number, so FROM_REPLAY_ID fails at start.
    assertEquals("Invalid replay id: latest", ((Throwable) events.poll(10, TimeUnit.SECONDS)).getMessage());
    source.onStop();
  }
}
