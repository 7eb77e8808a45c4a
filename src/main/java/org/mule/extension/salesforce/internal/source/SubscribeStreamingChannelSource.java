/*
 * Subscribes to a streaming channel without replay, on a single background thread started by
 * onStart. Unlike the replay source it takes the client from getBayeuxClient, does no handshake of
 * its own and keeps no stored positions. A session-event listener on the client rebuilds the
 * subscription after a lost connection, and the SOAP connection too after a lost session; onStop,
 * doStart and disconnectBayeuxClient synchronize on this source.
 */
package org.mule.extension.salesforce.internal.source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.service.connection.bayeux.BayeuxSessionEventListener;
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

@Alias("subscribeToStreamingChannel")
@EmitsResponse
@Streaming
@MetadataScope(outputResolver = SObjectMetadataCategoryResolver.class)
public class SubscribeStreamingChannelSource extends Source<Object, Attributes> {

  /**
   * Made in onStart; once onStop shuts it down, doStart subscribes nothing, which keeps a late
   * reconnect from resubscribing.
   */
  private ExecutorService executor;

  @Parameter
  private String streamingChannel;

  @Connection
  private SOAPConnection connection;

  private SalesforceBayeuxClient bayeuxClient;

  @Override
  public synchronized void onStop() {
    try {
      disconnectBayeuxClient();
    } finally {
      // At most three seconds are waited for the start task; an interrupt during the wait is
      // rethrown unchecked.
      executor.shutdownNow();
      try {
        executor.awaitTermination(3, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Acts unless disconnected, also on a client still handshaking. A client that is already
   * disconnected is kept, not set to null.
   */
  private synchronized void disconnectBayeuxClient() {
    if (bayeuxClient != null && !bayeuxClient.isDisconnected()) {
      bayeuxClient.unsubscribe(getComputedChannel());
      bayeuxClient.disconnect();
      bayeuxClient = null;
    }
  }

  @Override
  public void onStart(final SourceCallback<Object, Attributes> callback) throws MuleException {
    // Any exception from subscribing is reported through onSourceException, not thrown from
    // onStart.
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        try {
          doStart(callback);
        } catch (Exception e) {
          callback.onSourceException(e);
        }
      }
    };
    executor = Executors.newSingleThreadExecutor();
    executor.execute(runnable);

  }

  /**
   * Without a session id, or once the source is stopped, nothing is subscribed and no listener is
   * installed. It holds the same lock as onStop, so a stop waits for a subscription under way.
   */
  private synchronized void doStart(SourceCallback<Object, Attributes> callback) throws SalesforceException {
    final String channel = getComputedChannel();
    if (readyToSubscribe() && !executor.isShutdown()) {
      createBayeuxClientAndSubscribe(channel, callback);
      installSessionEventListener(callback);
    }
  }

  private void installSessionEventListener(final SourceCallback<Object, Attributes> callback) {
    // Each callback drops the current client, then runs doStart again on the same channel; a lost
    // session first replaces the connection, wrapping a ConnectionException as
    // SalesforceException.
    BayeuxSessionEventListener listener = new BayeuxSessionEventListener() {

      @Override
      public void handleSessionDown() throws SalesforceException {
        try {
          disconnectBayeuxClient();
          recreateSOAPConnection();
          doStart(callback);
        } catch (ConnectionException e) {
          throw new SalesforceException(e);
        }
      }

      @Override
      public void handleConnectionDown() throws SalesforceException {
        disconnectBayeuxClient();
        doStart(callback);
      }
    };

    // The listener goes on the client just subscribed; every rebuild adds a new listener to the
    // new client.
    bayeuxClient.addConnectionListener(listener);
  }

  public boolean readyToSubscribe() {
    return retrieveSessionId() != null;
  }

  public String retrieveSessionId() {
    // Unlike the replay source, a null connection is checked too; any null on the path gives no
    // session id and so no subscription.
    return connection != null && connection.getPartnerConnection() != null && connection.getPartnerConnection().getConfig() != null
        ? connection.getPartnerConnection().getConfig().getSessionId() : null;
  }

  private void createBayeuxClientAndSubscribe(String channel, SourceCallback<Object, Attributes> callback)
      throws SalesforceException {

    SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);

    // The client comes from the current connection, so after a session is recreated a client from
    // the new connection is used.
    bayeuxClient = connection.getBayeuxClient();
    bayeuxClient.subscribe(channel, listener);
  }

  private void recreateSOAPConnection() throws ConnectionException {
    connection = (SOAPConnection) connection.getSourceConnectionProvider().connect();
  }

  private String getComputedChannel() {
    // A null channel stays null; otherwise a leading slash is added when missing, so "foo" and
    // "/foo" both give "/foo".
    if (streamingChannel != null) {
      boolean channelUsesHierarchicalNamespace = streamingChannel.startsWith("/");
      return channelUsesHierarchicalNamespace ? streamingChannel : "/" + streamingChannel;
    } else {
      return streamingChannel;
    }
  }
}
