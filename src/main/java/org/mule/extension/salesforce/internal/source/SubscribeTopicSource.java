/*
 * Event source that subscribes to a Salesforce streaming channel through a Bayeux client and
 * passes each message to the Mule source callback. onStart builds a runnable and runs it on a new
 * single-thread executor. Under the instance lock, the runnable derives the channel name,
 * subscribes through the connection's Bayeux client and registers a connection listener that
 * subscribes again after a session or connection is recreated. onStop takes the same lock, then
 * unsubscribes, disconnects and shuts the executor down. The bayeuxClient and connection fields
 * are shared by the worker thread, the listener callbacks and onStop.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.BayeuxConnectionEventListener;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxMessageListener;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Attributes;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Streaming;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.source.EmitsResponse;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;

/**
 * Subscribe to Salesforce Streaming API, using the CometD protocol
 */
@Alias("subscribe")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeTopicSource extends Source<Object, Attributes> {

  private ExecutorService executor;

  @Parameter
  private String topic;

  @Connection
  private SOAPConnection connection;

  private SalesforceBayeuxClient bayeuxClient;

  /**
   * Caches the derived channel name. Once it is set, getTopic returns it whatever argument is
   * passed.
   */
  private String computedTopic;

  // Topic names must begin with a forward slash (/).
  @NotNull
  private String getTopic(String topic) {
    if (computedTopic == null) {
      // Example: "accounts" becomes "/topic/accounts", and "/accounts" also becomes
      // "/topic/accounts", so both forms reach the same channel.
      computedTopic = topic.startsWith("/") ? "/topic" + topic : "/topic/" + topic;
    }
    return computedTopic;
  }

  @Override
  public synchronized void onStop() {
    try {
      disconnectBayeuxClient();
    } finally {
      // Runs in finally so the executor stops even when disconnecting throws; shutdownNow also
      // interrupts a worker that is still running.
      executor.shutdownNow();
      try {
        // Waits at most three seconds; an interruption during the wait surfaces as a
        // RuntimeException wrapping it.
        executor.awaitTermination(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void disconnectBayeuxClient() {
    if (bayeuxClient != null) {
      bayeuxClient.unsubscribe(getTopic(topic));
      bayeuxClient.disconnect();
      // Clearing the field makes a second stop skip unsubscribe and disconnect.
      bayeuxClient = null;
    }
  }

  @Override
  public void onStart(SourceCallback<Object, Attributes> callback) throws MuleException {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        try {
          final String topicName = getTopic(topic);
          // With no session id, or once the source is stopped, the run ends without subscribing and
          // without reporting an error. It holds the same lock as onStop, so a stop waits for a
          // subscription under way.
          synchronized (SubscribeTopicSource.this) {
            if (readyToSubscribe() && !executor.isShutdown()) {
              bayeuxClient = connectBayeuxClientAndSubscribe(connection, topicName, callback);

              BayeuxConnectionEventListener listener = new BayeuxConnectionEventListener() {

                @Override
                public void onRecreateSession() throws SalesforceException {
                  try {
                    // The session expired: open a fresh connection and subscribe again.
                    connection = (SOAPConnection) connection.getSourceConnectionProvider().connect();
                    bayeuxClient = connectBayeuxClientAndSubscribe(connection, topicName, callback);
                    // The new client gets this same listener, so a later expiry is handled the
                    // same way again.
                    bayeuxClient.addConnectionListener(this);
                  } catch (ConnectionException e) {
                    throw new SalesforceException(e);
                  }
                }

                @Override
                public void onRecreateConnection() throws SalesforceException {
                  bayeuxClient = connectBayeuxClientAndSubscribe(connection, topicName, callback);
                  // Resubscribes on the current connection without reconnecting, unlike
                  // onRecreateSession.
                  bayeuxClient.addConnectionListener(this);
                }
              };

              bayeuxClient.addConnectionListener(listener);
            }
          }
        } catch (Exception e) {
          // Any failure while subscribing, including a SalesforceException, is reported to the
          // callback rather than lost on the worker thread.
          callback.onSourceException(e);
        }
      }
    };
    // The field is assigned before execute because the runnable reads executor.isShutdown() and
    // onStop shuts it down.
    executor = Executors.newSingleThreadExecutor();
    executor.execute(runnable);
  }

  public boolean readyToSubscribe() {
    String sessionId = retrieveSessionId();
    // True only when the partner connection, its config and a session id are all present.
    return sessionId != null;
  }

  public String retrieveSessionId() {
    // Yields null instead of throwing when the partner connection or its config is missing.
    return connection.getPartnerConnection() != null && connection.getPartnerConnection().getConfig() != null
        ? connection.getPartnerConnection().getConfig().getSessionId() : null;
  }

  private SalesforceBayeuxClient connectBayeuxClientAndSubscribe(SOAPConnection connection, String topicName,
                                                                 SourceCallback<Object, Attributes> callback)
      throws SalesforceException {
    SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);
    // Takes the client from the given connection; each call subscribes a new message listener that
    // wraps the callback.
    SalesforceBayeuxClient bayeuxClient = connection.getBayeuxClient();
    bayeuxClient.subscribe(topicName, listener);
    return bayeuxClient;
  }
}
