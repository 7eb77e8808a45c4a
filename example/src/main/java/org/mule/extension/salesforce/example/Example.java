/*
 * Drives the connector end to end without the host runtime, in a fixed order. It fills the private
 * fields of the connection provider and of the topic source by reflection, then connects over a
 * SOAP URL built from the base argument. It then creates an Account, queries and describes
 * Account, publishes a topic and subscribes to it. Last it creates a second Account so the topic
 * fires. The source callback may run on another thread, so it hands each output or exception to a
 * thread-safe queue that main polls. The source is stopped before the connection it was given is
 * released.
 */
package org.mule.extension.salesforce.example;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.metadata.DescribeSObject;
import org.mule.extension.salesforce.api.param.BasicParams;
import org.mule.extension.salesforce.api.param.ConnectionParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.SessionParams;
import org.mule.extension.salesforce.api.stream.PublishTopicRequest;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.config.StreamConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.operation.CoreOperations;
import org.mule.extension.salesforce.internal.operation.MetadataOperations;
import org.mule.extension.salesforce.internal.operation.SearchOperations;
import org.mule.extension.salesforce.internal.operation.StreamOperations;
import org.mule.extension.salesforce.internal.source.SubscribeTopicSource;
import org.mule.modules.salesforce.groups.InformationParameters;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Does the host runtime's part against the CRM stand-in: sets the parameters the host would inject,
 * connects, calls a few operations, subscribes to a published topic, fires it and stops.
 * Argument: the stand-in's base URL (default http://localhost:8080).
 */
public final class Example {

  public static void main(String[] args) throws Exception {
    // Only the first argument is read; with none, the local default base is used.
    String base = args.length > 0 ? args[0] : "http://localhost:8080";

    BasicParams basic = new BasicParams();
    basic.setUsername("admin@example.com");
    basic.setPassword("secret");
    ConnectionParams connectionParams = new ConnectionParams();
    // The base is joined to the path by plain concatenation, so a base that ends in a slash yields
    // a double slash before "services".
    connectionParams.setUrl(base + "/services/Soap/u/39.0");
    connectionParams.setReadTimeout(0);
    connectionParams.setConnectionTimeout(0);
    BasicConnectionProvider provider = new BasicConnectionProvider();
    // Each name must match a field declared in the provider's class or a superclass, or inject
    // throws; all four are set before connect reads them.
    inject(provider, "basicParams", basic);
    // The empty session and proxy objects leave every optional value null.
    inject(provider, "sessionParams", new SessionParams());
    inject(provider, "connectionParams", connectionParams);
    inject(provider, "proxySettingsParams", new ProxySettingsParams());
    SOAPConnection connection = provider.connect();
    System.out.println("Connected, API version " + connection.getApiVersion());

    CoreConfiguration core = new CoreConfiguration();
    InformationParameters account = new InformationParameters();
    account.setType("Account");
    // The list passed holds exactly one record, so get(0) is that record's save result.
    System.out.println("Created: " + new CoreOperations()
        .create(core, connection, account, Collections.singletonList(record("Example Account")), new RequestHeaders())
        .get(0).getId());
    System.out.println("Queried: " + new SearchOperations()
        .nonPaginatedQuery(core, connection, "SELECT Id, Name FROM Account", new RequestHeaders()));
    DescribeSObject describe =
        new MetadataOperations().describeSobject(new MetadataConfiguration(), connection, "Account", new RequestHeaders());
    describe.getFields().forEach(field -> System.out.println("Described: " + field.getName()));

    PublishTopicRequest topic = new PublishTopicRequest();
    topic.setTopicName("ExampleAccounts");
    topic.setQuery("SELECT Id, Name FROM Account");
    // The topic name must equal the one injected into the source below, or the subscription
    // listens on a different topic.
    System.out.println("Published topic: " + new StreamOperations().publishTopic(new StreamConfiguration(), connection, topic).getId());

    // Both event outputs and exceptions land here, so any entry at all counts as "received" when
    // polled below.
    BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    SubscribeTopicSource source = new SubscribeTopicSource();
    inject(source, "topic", "ExampleAccounts");
    inject(source, "connection", connection);
    source.onStart(new SourceCallback<Object, Attributes>() {

      @Override
      public void handle(Result<Object, Attributes> result) {
        System.out.println("Event: " + result.getOutput() + " " + result.getAttributes());
        events.add(result.getOutput());
      }

      @Override
      public void onSourceException(Throwable exception) {
        exception.printStackTrace();
        events.add(exception);
      }
    });
    // Gives the subscription two seconds to take effect before the record that should fire the
    // topic is created.
    Thread.sleep(2000);
    new CoreOperations().create(core, connection, account, Collections.singletonList(record("Fires the topic")),
                                new RequestHeaders());
    // poll blocks for at most 10 seconds and returns null on timeout, which selects the second
    // message.
    System.out.println(events.poll(10, TimeUnit.SECONDS) != null ? "Received the event" : "No event within 10 s");
    // The source is stopped first because it still holds the connection that the next line
    // releases.
    source.onStop();
    provider.disconnect(connection);
  }

  /**
   * Builds a record with only a Name field, enough for the Account creates above.
   */
  private static Map<String, Object> record(String name) {
    Map<String, Object> record = new HashMap<>();
    record.put("Name", name);
    return record;
  }

  /** Sets a field, declared in the target's class or a superclass, as the host injects it. */
  private static void inject(Object target, String name, Object value) throws ReflectiveOperationException {
    // Climbs from the runtime class towards Object; the first class that declares the name wins,
    // so a subclass field hides a same-named superclass field.
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        // Needed because the fields set here are private.
        field.setAccessible(true);
        field.set(target, value);
        return;
      } catch (NoSuchFieldException e) {
        // declared further up
      }
    }
    // Reached only when no class up to and including Object declares the field.
    throw new NoSuchFieldException(name);
  }
}
