/*
 * Sends a list of generic streaming events to a named streaming channel as one JSON POST, then
 * turns the JSON reply into a list of push results. Proxy, timeout and API version are fixed at
 * construction. The base path and session id are mutable and are read at request time to build the
 * URL and the bearer header. pushGenericEvents serializes the events, builds the URL and headers,
 * posts through a new HttpClientService, reads the reply as UTF-8 and decodes it, retrying with
 * PascalCase names if Jackson meets an unknown property.
 */
package org.mule.extension.salesforce.internal.connection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpPost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.api.stream.GenericStreamingEvent;
import org.mule.extension.salesforce.api.stream.PushEventResult;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.HttpClientService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client used to send push events to an existing streaming channel on a Salesforce org
 */
public class PushEventRestClient {

  private static final Logger logger = LoggerFactory.getLogger(PushEventRestClient.class);

  /**
   * Read by getHeaders on each push and sent as the bearer token; it is null until setSessionId
   * runs.
   */
  private String sessionId;
  /**
   * Prefixed to every REST URL; the bundle constructor leaves it null, which is why it has a
   * setter.
   */
  private String basePath;

  /**
   * Proxy and timeout settings may each be null and are handed unchanged to a new
   * HttpClientService on every push.
   */
  private final String proxyHost;
  private final Integer proxyPort;
  private final String proxyUsername;
  private final String proxyPassword;
  private final Integer connectionTimeout;
  private final Integer readTimeout;
  /**
   * Placed after v in the data path, so 39.0 yields /services/data/v39.0/.
   */
  private final String apiVersion;

  /**
   * Creates a new instance
   *
   * @param proxyHost optional proxy host
   * @param proxyPort optional proxy port
   * @param proxyUsername optional proxy username
   * @param proxyPassword optional proxy password
   * @param connectionTimeout optional connection timeout
   * @param readTimeout optional read timeout
   * @param apiVersion the Salesforce API version
   * @param basePath the base path of the Salesforce instance
   */
  public PushEventRestClient(@Nullable final String proxyHost, @Nullable final Integer proxyPort,
                             @Nullable final String proxyUsername, @Nullable final String proxyPassword,
                             @Nullable final Integer connectionTimeout, @Nullable final Integer readTimeout,
                             @NotNull final String apiVersion, @NotNull final String basePath) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
    this.apiVersion = apiVersion;
    this.basePath = basePath;
  }

  /**
   * Takes the proxy and timeouts from the bundle; the base path is set before pushing.
   */
  public PushEventRestClient(ParamsBundle bundle, String apiVersion) {
    // Passes a null base path, so setBasePath must run before any push or URL lookup.
    this(bundle.getProxyHost(), bundle.getProxyPort(), bundle.getProxyUsername(), bundle.getProxyPassword(),
         bundle.getConnectionTimeout(), bundle.getReadTimeout(), apiVersion, null);
  }

  public void setBasePath(@NotNull String basePath) {
    this.basePath = basePath;
  }

  @NotNull
  public String getRestBasePath() {
    // For base path B and version 39.0 this returns
    // B/services/data/v39.0/sobjects/StreamingChannel.
    return basePath + "/services/data/v" + apiVersion + "/sobjects/StreamingChannel";
  }

  @NotNull
  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(@NotNull String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Pushes multiple events into the channel identified by the given channelName
   *
   * @param events the list of events to push
   * @param channelName the name of the channel
   * @return List of {@link PushEventResult}
   * @throws SalesforceException thrown when the push operation is unsuccessful
   */
  public List<PushEventResult> pushGenericEvents(List<GenericStreamingEvent> events, String channelName)
      throws SalesforceException {
    // Serializing first means a JSON error throws before any URL, header or connection work.
    String payload = getEventsAsJson(events);
    // Used here only for the log line; the same URL is built again inside the try for the request.
    String serviceUrl = getPushServiceUrl(channelName);
    Map<String, String> headers = getHeaders();
    logger.debug("Sending Push Generic Events request to " + serviceUrl);
    logger.debug("Request payload is: " + payload);

    HttpClientService httpClientService =
        new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);

    String result;
    try {
      String uri = getPushServiceUrl(channelName);
      // POSTs the JSON body with the headers to the push URL; the reply body comes back as a
      // stream.
      InputStream resultAsStream = httpClientService.send(new HttpPost(uri), uri, payload, headers, null);
      result = IOUtils.toString(resultAsStream, "UTF-8");
    } catch (IOException e) {
      // An IOException from sending or reading becomes a SalesforceException that keeps the
      // original as its cause.
      throw new SalesforceException(e);
    }

    logger.debug("Received the following result:");
    logger.debug(result);
    return jsonToPushResult(result);
  }

  /**
   * Writes the list with default Jackson settings and wraps it under pushEvents. Two events give {
   * "pushEvents": [{...},{...}]}, and a null list gives { "pushEvents": null}.
   */
  private String getEventsAsJson(List<GenericStreamingEvent> events) throws SalesforceException {
    ObjectMapper objectMapper = new ObjectMapper();
    StringBuilder fullJsonString = new StringBuilder("{ \"pushEvents\": ");

    try {
      String jsonString = objectMapper.writeValueAsString(events);
      fullJsonString.append(jsonString).append("}");
      return fullJsonString.toString();
    } catch (IOException e) {
      logger.debug("Unable to serialize objects as JSON.", e);
      throw new SalesforceException("Unable to serialize objects as JSON.", e);
    }
  }

  /**
   * The reply must be a top-level JSON array; each element becomes a PushEventResult, using the
   * default property names on the first attempt.
   */
  private List<PushEventResult> jsonToPushResult(String resultJson) throws SalesforceException {
    ObjectMapper objectMapper = new ObjectMapper();

    try {
      return objectMapper.readValue(resultJson,
                                    objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
    } catch (UnrecognizedPropertyException e) {
      // Retry with PascalCase property names
      logger.debug("Unrecognized property in JSON.", e);
      // A new mapper applies PASCAL_CASE_TO_CAMEL_CASE, so on the second attempt a Java property
      // fooBar is matched to the JSON key FooBar.
      objectMapper = new ObjectMapper();
      objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
      try {
        return objectMapper
            .readValue(resultJson, objectMapper.getTypeFactory().constructCollectionType(List.class, PushEventResult.class));
      } catch (IOException e1) {
        logger.debug("Unable to deserialize objects from JSON.", e1);
        throw new SalesforceException("Unable to deserialize objects from JSON.", e1);
      }
    } catch (IOException e) {
      // This catch must come after the UnrecognizedPropertyException one, since that is its
      // subclass. Malformed JSON or a non-array reply ends up here and is wrapped without a retry.
      logger.debug("Unable to deserialize objects from JSON.", e);
      throw new SalesforceException("Unable to deserialize objects from JSON.", e);
    }
  }

  private String getPushServiceUrl(String channelName) {
    // For channel C the URL is B/services/data/v39.0/sobjects/StreamingChannel/C/push.
    return getRestBasePath() + "/" + channelName + "/push";
  }

  private Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    headers.put("charset", "UTF-8");
    headers.put("Accept-Encoding", "application/json");
    // The session id is read when the headers are built, so a setSessionId call between pushes
    // applies to the next call.
    headers.put("Authorization", "Bearer " + getSessionId());
    return headers;
  }
}
