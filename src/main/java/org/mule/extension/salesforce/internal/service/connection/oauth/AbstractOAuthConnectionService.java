/*
 * Provides shared OAuth plumbing for Salesforce connection services. A subclass first obtains an
 * access token and instance URL, either through sendAuthorizationRequestAndParseResponse or
 * through its own login, and stores them in the two mutable fields. It then calls
 * postAuthorization. That method checks both fields, builds a SOAP ConnectorConfig that uses the
 * token as the session id, and points it at an endpoint derived from the instance URL's host.
 * Because the token and instance URL are instance state, they must be set before postAuthorization
 * runs; otherwise it fails with a ConnectionException.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectorConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.service.connection.AbstractConnectionService;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.runtime.api.connection.ConnectionException;

/**
 * PB is the parameter bundle type that each subclass connects with; it is passed to the base class
 * helpers and to getApiVersion.
 */
public abstract class AbstractOAuthConnectionService<PB extends ParamsBundle> extends AbstractConnectionService<PB> {

  /**
   * The name of the access token key in the JSON token response
   */
  private static final String ACCESS_TOKEN_PROPERTY = "access_token";

  /**
   * The name of the instance url key in the JSON token response
   */
  private static final String INSTANCE_URL_PROPERTY = "instance_url";

  /**
   * The template for an exception thrown when a required field cannot be extracted from any source
   */
  private static final String COULD_NOT_EXTRACT_FIELD =
      "Not able to extract \"%s\" neither from response returned on callback nor from an object store.";

  /**
   * Access token that allows the client to execute authorized api requests.
   */
  private String oAuth2AccessToken;

  /**
   * Instance id used to identify the client.
   */
  private String oAuth2instanceId;

  /**
   * Generic method for executing the post authorization operations. Checks that the access token and instance id are present,
   * calls verifyApiVersion, and then calls partnerConnection(ConnectorConfig) to instantiate a new PartnerConnection.
   * 
   * @param bundle
   * @return PartnerConnection
   * @throws ConnectionException
   */
  protected PartnerConnection postAuthorization(final PB bundle) throws ConnectionException {
    // The fields are checked first, so a missing token or instance URL fails with a descriptive
    // message before any connection is attempted.
    checkExistenceOfRequiredFieldValues();
    verifyApiVersion(bundle);
    return createPartnerConnection(bundle);
  }

  private PartnerConnection createPartnerConnection(final PB bundle) throws ConnectionException {
    ConnectorConfig config = new ConnectorConfig();
    // The base class fills the common settings from the bundle first; the session id is set
    // afterwards, so the OAuth token is what the partner connection authenticates with.
    super.fillConnectionConfig(config, bundle);
    config.setSessionId(getOAuth2AccessToken());

    String serviceEndpoint;
    try {
      serviceEndpoint = "https://" + new URI(getOAuth2instanceId()).getHost() + "/services/Soap/u/" + getApiVersion(bundle);
    } catch (URISyntaxException e) {
      throw new ConnectionException(e);
    }

    config.setServiceEndpoint(serviceEndpoint);

    PartnerConnection salesforcePartnerConnection;
    try {
      // The SOAP library's own ConnectionException is rewrapped as the Mule ConnectionException
      // that callers declare.
      salesforcePartnerConnection = partnerConnection(config);
    } catch (com.sforce.ws.ConnectionException e) {
      throw new ConnectionException(e);
    }
    return salesforcePartnerConnection;
  }

  private void checkExistenceOfRequiredFieldValues() throws ConnectionException {
    if (getOAuth2AccessToken() == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "accessToken"));
    }

    if (getOAuth2instanceId() == null) {
      throw new ConnectionException(String.format(COULD_NOT_EXTRACT_FIELD, "instanceId"));
    }
  }

  /**
   *
   * @param config
   * @return A salesforce PartnerConnection.
   */
  public PartnerConnection partnerConnection(final ConnectorConfig config) throws com.sforce.ws.ConnectionException {
    // This is public and separate so that the creation of the partner connection from a prepared
    // config can be replaced in a subclass.
    return Connector.newConnection(config);
  }

  /**
   * Retrieves an Access Token using the given bearer assertion
   */
  protected void sendAuthorizationRequestAndParseResponse(final String tokenEndpoint, final String grantType, final String jwtToken,
                                                          OAuthTokenBearerParamBundle bundle)
      throws IOException {


    // The body is sent form-encoded, as an OAuth token endpoint expects.
    final Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    headers.put("charset", "UTF-8");
    headers.put("Accept-Encoding", "gzip, deflate, sdch");

    // These are the two form fields of an OAuth 2.0 assertion grant; the caller supplies the grant
    // type URN and the signed assertion.
    final NameValuePair[] nameValuePairs = {
        new BasicNameValuePair("grant_type", grantType),
        new BasicNameValuePair("assertion", jwtToken)};

    // A new client is built on every call, using the bundle's proxy settings and its connection
    // and read timeouts.
    HttpClientService httpClientService =
        new HttpClientService(bundle.getProxyHost(), bundle.getProxyPort(), bundle.getProxyUsername(), bundle.getProxyPassword(),
                              bundle.getConnectionTimeout(), bundle.getReadTimeout());
    InputStream responseStream = httpClientService.sendPost(tokenEndpoint, nameValuePairs, headers, null);

    final InputStreamReader responseReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"));

    final JsonParser jsonParser = new JsonParser();
    // The response must be a JSON object; if access_token or instance_url is absent, get returns
    // null and getAsString throws NullPointerException before either field is updated.
    final JsonObject jsonObject = jsonParser.parse(responseReader).getAsJsonObject();
    setOAuth2AccessToken(jsonObject.get(ACCESS_TOKEN_PROPERTY).getAsString());
    setOAuth2instanceId(jsonObject.get(INSTANCE_URL_PROPERTY).getAsString());
  }

  protected InputStream getKeyStoreResourceStream(final String keyStoreName) throws FileNotFoundException {
    // The key store is looked up as a classpath resource through the context class loader, not as
    // a file path; the caller owns the returned stream and must close it.
    final InputStream keyStoreStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(keyStoreName);
    if (keyStoreStream == null) {
      throw new FileNotFoundException(keyStoreName);
    }
    return keyStoreStream;
  }

  public String getOAuth2AccessToken() {
    return oAuth2AccessToken;
  }

  public void setOAuth2AccessToken(String oAuth2AccessToken) {
    this.oAuth2AccessToken = oAuth2AccessToken;
  }

  public String getOAuth2instanceId() {
    return oAuth2instanceId;
  }

  public void setOAuth2instanceId(String oAuth2instanceId) {
    this.oAuth2instanceId = oAuth2instanceId;
  }
}
