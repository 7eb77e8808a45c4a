/*
 * Runs a CometD long-polling client on its own Jetty HTTP client and sends the partner
 * connection's session id on every request. One listener on the handshake and connect meta
 * channels passes each failed reply to onUnsuccessful. That method treats a 401 or 403 error as a
 * lost session, and a failure carrying an exception as a lost connection. The done flag is shared
 * with disconnect, so only the first loss starts a daemon thread, and no loss after disconnect
 * does. That thread aborts the client, stops the HTTP client, and notifies connection listeners,
 * then session listeners. subscribe handshakes first when needed, so callers need no separate
 * handshake call.
 */
package org.mule.extension.salesforce.internal.service.connection.bayeux;

import com.sforce.soap.partner.PartnerConnection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CometD client on the session of a partner connection. It handshakes when it subscribes while
 * disconnected, and reports a lost session (a 401 or 403 reply) or a lost connection (a transport
 * failure) once to its listeners, on a thread of its own.
 */
public class SalesforceBayeuxClient extends BayeuxClient {

  private static final Logger logger = LoggerFactory.getLogger(SalesforceBayeuxClient.class);
  /**
   * Milliseconds the loss thread waits before it reports a lost connection; a lost session is
   * reported at once.
   */
  private static final long RECONNECT_DELAY = 5000L;
  /**
   * Longest wait, in milliseconds, for the DISCONNECTED state; the HTTP client is stopped after it
   * either way.
   */
  private static final long DISCONNECT_TIMEOUT = 5000L;

  private final HttpClient httpClient;
  /**
   * Copy-on-write lists let the loss thread iterate while other threads add listeners.
   */
  private final List<BayeuxConnectionEventListener> connectionListeners = new CopyOnWriteArrayList<>();
  private final List<BayeuxSessionEventListener> sessionListeners = new CopyOnWriteArrayList<>();
  /**
   * Set when the loss is reported or the client is disconnected, so that either happens once.
   */
  private final AtomicBoolean done = new AtomicBoolean();

  /**
   * The session id is read once here and captured by the transport, so this client keeps that
   * session for its whole life.
   */
  public SalesforceBayeuxClient(String url, PartnerConnection partnerConnection) throws SalesforceException {
    this(url, startHttpClient(), partnerConnection.getConfig().getSessionId());
  }

  private SalesforceBayeuxClient(String url, HttpClient httpClient, final String sessionId) {
    super(url, new LongPollingTransport(null, httpClient) {

      @Override
      protected void customize(Request request) {
        request.header("Authorization", "OAuth " + sessionId);
      }
    });
    this.httpClient = httpClient;
    ClientSessionChannel.MessageListener lossListener = new ClientSessionChannel.MessageListener() {

      @Override
      public void onMessage(ClientSessionChannel channel, Message message) {
        if (!message.isSuccessful()) {
          onUnsuccessful(message);
        }
      }
    };
    getChannel(Channel.META_HANDSHAKE).addListener(lossListener);
    getChannel(Channel.META_CONNECT).addListener(lossListener);
  }

  /**
   * Daemon threads for the pool and the scheduler keep this client from holding the JVM open. A
   * start failure becomes a SalesforceException, thrown before the BayeuxClient constructor runs.
   */
  private static HttpClient startHttpClient() throws SalesforceException {
    HttpClient httpClient = new HttpClient(new SslContextFactory());
    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setDaemon(true);
    httpClient.setExecutor(threadPool);
    httpClient.setScheduler(new ScheduledExecutorScheduler("bayeux-scheduler", true));
    try {
      httpClient.start();
    } catch (Exception e) {
      throw new SalesforceException("Unable to start the HTTP client of the Bayeux client", e);
    }
    return httpClient;
  }

  public void addConnectionListener(BayeuxConnectionEventListener listener) {
    connectionListeners.add(listener);
  }

  /**
   * This overload takes a session listener and adds it to sessionListeners, which hear of a loss
   * after every connection listener.
   */
  public void addConnectionListener(BayeuxSessionEventListener listener) {
    sessionListeners.add(listener);
  }

  /**
   * A second handshake on a live client would fail, so only a disconnected client handshakes.
   */
  @Override
  public void handshake() {
    if (isDisconnected()) {
      super.handshake();
    }
  }

  /**
   * A subscription sent while disconnected would be dropped, so the client handshakes first.
   */
  public void subscribe(String channel, SalesforceBayeuxMessageListener listener) {
    handshake();
    getChannel(channel).subscribe(listener);
  }

  public void unsubscribe(String channel) {
    getChannel(channel).unsubscribe();
  }

  /**
   * Waits until the client is disconnected, then stops its HTTP client.
   */
  @Override
  public void disconnect() {
    // Setting done before the base disconnect keeps a failed handshake or connect reply that
    // arrives during or after disconnect from being reported as a loss.
    done.set(true);
    super.disconnect();
    waitFor(DISCONNECT_TIMEOUT, State.DISCONNECTED);
    stopHttpClient();
  }

  private void onUnsuccessful(Message message) {
    // String.valueOf turns a missing error into "null", which fails both prefix checks; an error
    // such as "403::Unknown client" counts as a lost session.
    String error = String.valueOf(message.get(Message.ERROR_FIELD));
    Object failure = message.get("failure");
    final boolean sessionDown = error.startsWith("401") || error.startsWith("403");
    boolean connectionDown = failure instanceof Map && ((Map) failure).get("exception") != null;
    // Only the caller that wins compareAndSet goes on. When both flags hold, the session case wins
    // in the log and in the listener calls.
    if ((sessionDown || connectionDown) && done.compareAndSet(false, true)) {
      logger.warn("Bayeux " + (sessionDown ? "session" : "connection") + " lost on " + message.getChannel() + ": "
          + (sessionDown ? error : ((Map) failure).get("exception")));
      Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
          abort();
          stopHttpClient();
          try {
            if (!sessionDown) {
              TimeUnit.MILLISECONDS.sleep(RECONNECT_DELAY);
            }
            notifyListeners(sessionDown);
          } catch (Exception e) {
            logger.error("Unable to recreate the Bayeux " + (sessionDown ? "session" : "connection"), e);
          }
        }
      }, "bayeux-reconnect");
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * A listener that throws skips every listener after it; the loss thread logs the exception.
   */
  private void notifyListeners(boolean sessionDown) throws SalesforceException {
    for (BayeuxConnectionEventListener listener : connectionListeners) {
      if (sessionDown) {
        listener.onRecreateSession();
      } else {
        listener.onRecreateConnection();
      }
    }
    for (BayeuxSessionEventListener listener : sessionListeners) {
      if (sessionDown) {
        listener.handleSessionDown();
      } else {
        listener.handleConnectionDown();
      }
    }
  }

  private void stopHttpClient() {
    try {
      httpClient.stop();
    } catch (Exception e) {
      logger.warn("Unable to stop the HTTP client of the Bayeux client", e);
    }
  }
}
