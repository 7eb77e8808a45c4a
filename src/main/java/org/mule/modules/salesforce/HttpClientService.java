/*
 * Sends form or JSON POST requests with Apache HttpClient, optionally through an authenticated
 * proxy, and returns the response body as an in-memory stream. Both public send methods set the
 * request entity and pass to execute, which applies the headers, builds a fresh client from
 * client() for that single call, reads the whole body, and closes both client and response before
 * returning. Only the JSON path checks the status code.
 */
package org.mule.modules.salesforce;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends one HTTP request through the configured proxy, with the configured timeouts (0 waits
 * forever, null keeps the library's default), and returns the whole response body.
 */
public class HttpClientService {

  /**
   * A null or empty host means no proxy, and the port and credentials are then ignored.
   */
  private final String proxyHost;
  private final Integer proxyPort;
  /**
   * With an empty user name the proxy is used without authentication.
   */
  private final String proxyUsername;
  private final String proxyPassword;
  /**
   * Both timeouts are in milliseconds, as RequestConfig takes them.
   */
  private final Integer connectionTimeout;
  private final Integer readTimeout;

  public HttpClientService(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword,
                           Integer connectionTimeout, Integer readTimeout) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;
    this.connectionTimeout = connectionTimeout;
    this.readTimeout = readTimeout;
  }

  /**
   * Posts a form. The body is returned whatever the status, as token endpoints answer errors in it.
   */
  public InputStream sendPost(String url, NameValuePair[] form, Map<String, String> headers, HttpContext context)
      throws IOException {
    HttpPost post = new HttpPost(url);
    // Encoded as application/x-www-form-urlencoded in UTF-8.
    post.setEntity(new UrlEncodedFormEntity(Arrays.asList(form), StandardCharsets.UTF_8));
    return execute(post, headers, context, false);
  }

  /**
   * Posts a JSON payload to uri; a status of 300 or more fails.
   */
  public InputStream send(HttpPost request, String uri, String payload, Map<String, String> headers, HttpContext context)
      throws IOException {
    // Any URI already on the request is overwritten.
    request.setURI(URI.create(uri));
    request.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
    return execute(request, headers, context, true);
  }

  /**
   * A client with the configured timeouts and, when a proxy host is set, that proxy.
   */
  public CloseableHttpClient client() {
    RequestConfig.Builder config = RequestConfig.custom();
    if (connectionTimeout != null) {
      config.setConnectTimeout(connectionTimeout);
    }
    if (readTimeout != null) {
      config.setSocketTimeout(readTimeout);
    }
    HttpClientBuilder builder = HttpClientBuilder.create();
    if (StringUtils.isNotEmpty(proxyHost)) {
      config.setProxy(new HttpHost(proxyHost, proxyPort));
      if (StringUtils.isNotEmpty(proxyUsername)) {
        CredentialsProvider credentials = new BasicCredentialsProvider();
        // The credentials are scoped to the proxy host and port only, so target hosts never
        // receive them.
        credentials.setCredentials(new AuthScope(proxyHost, proxyPort),
                                   new UsernamePasswordCredentials(proxyUsername, proxyPassword));
        builder.setDefaultCredentialsProvider(credentials);
      }
    }
    return builder.setDefaultRequestConfig(config.build()).build();
  }

  private InputStream execute(HttpRequestBase request, Map<String, String> headers, HttpContext context, boolean checkStatus)
      throws IOException {
    if (headers != null) {
      // setHeader replaces any header of the same name already on the request.
      headers.forEach(request::setHeader);
    }
    try (CloseableHttpClient client = client(); CloseableHttpResponse response = client.execute(request, context)) {
      int status = response.getStatusLine().getStatusCode();
      // The body is read fully before the client closes, so the returned stream stays readable; a
      // missing entity gives an empty stream.
      byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
      // Redirects count as failures too; for example a 404 throws "HTTP 404 from <uri>: <body>".
      if (checkStatus && status >= 300) {
        throw new IOException("HTTP " + status + " from " + request.getURI() + ": " + new String(body, StandardCharsets.UTF_8));
      }
      return new ByteArrayInputStream(body);
    }
  }
}
