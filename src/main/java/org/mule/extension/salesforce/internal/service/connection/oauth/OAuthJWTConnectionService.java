/*
 * Connects to Salesforce with the OAuth 2.0 JWT bearer flow. It loads the configured key store
 * from the classpath and has OAuthTokenGeneratorService sign a JWT for the consumer key and
 * principal. It exchanges the JWT at the token endpoint, which fills the inherited token fields.
 * It then builds the partner connection through postAuthorization, adds a bulk connection, and
 * returns both in a DTO that also carries the access token and API version.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.PartnerConnection;

import java.io.IOException;
import java.io.InputStream;

import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.config.OAuthTokenGeneratorService;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthJWTConnectionService extends AbstractOAuthConnectionService<OAuthTokenBearerParamBundle> {

  /**
   * This is the standard grant type URN for exchanging a JWT assertion for an access token.
   */
  private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

  private static final Logger logger = LoggerFactory.getLogger(OAuthJWTConnectionService.class);

  @Override
  public SalesForceConnectionDTO<OAuthTokenBearerParamBundle> connect(OAuthTokenBearerParamBundle parametersBundle)
      throws ConnectionException {
    // These checks run before the try block, so their exceptions reach the caller without being
    // rewrapped by the catch below.
    verifyProxy(parametersBundle);
    verifyApiVersion(parametersBundle);
    try {
      PartnerConnection partnerConnection = establishConnection(parametersBundle);
      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);

      SalesForceConnectionDTO<OAuthTokenBearerParamBundle> authSession = new SalesForceConnectionDTO<>(partnerConnection,
                                                                                                       bulkConnection);
      authSession.setAuthSessionId(this.getOAuth2AccessToken());
      authSession.setApiVersion(this.getApiVersion(parametersBundle));

      return authSession;
    } catch (Exception e) {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  /**
   * Retrieves an access key based on the JWT auth flow and returns a salesforce PartnerConnection based on that access key.
   *
   * @param bundle
   * @return a salesforce PartnerConnection after a successful JWT authentication
   */
  protected PartnerConnection establishConnection(OAuthTokenBearerParamBundle bundle) throws ConnectionException {
    InputStream keyStoreStream = null;
    try {
      // A null OAuth or connection parameter group throws here; that exception is caught below and
      // turned into a ConnectionException.
      final String principal = bundle.getOauthParams().getPrincipal();
      final String consumerKey = bundle.getOauthParams().getConsumerKey();
      final String tokenEndpoint = bundle.getConnectionParams().getTokenEndpoint();
      final String keyStore = bundle.getOauthParams().getKeyStore();
      final String storePassword = bundle.getOauthParams().getStorePassword();

      keyStoreStream = getKeyStoreResourceStream(keyStore);
      final OAuthTokenGeneratorService oAuthTokenGeneratorService = new OAuthTokenGeneratorService();

      final String tokenEndpointBaseUrl = SalesforceUtils.computeBaseUrl(tokenEndpoint);

      final String token =
          oAuthTokenGeneratorService.generateJWTToken(consumerKey, principal, tokenEndpointBaseUrl, keyStoreStream,
                                                      storePassword
                                                          .toCharArray());
      // This call sets the access token and instance URL on this instance, and postAuthorization
      // reads them back on the next line, so the order is required.
      sendAuthorizationRequestAndParseResponse(tokenEndpoint, GRANT_TYPE, token, bundle);
      return postAuthorization(bundle);
    } catch (Exception e) {
      logger.error("Failed establishing connection with salesforce", e);
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    } finally {
      // The key store stream is closed whether or not the connection succeeded; a failure to close
      // is only logged, so it cannot hide the original outcome.
      if (keyStoreStream != null) {
        try {
          keyStoreStream.close();
        } catch (IOException e) {
          logger.error("Failed closing key store stream", e);
        }
      }
    }
  }

  @Override
  public Double getApiVersion(OAuthTokenBearerParamBundle parametersBundle) {
    if (parametersBundle.getApiParams() != null) {
      return parametersBundle.getApiParams().getApiVersion();
    }
    // Falls back to the recommended API version when no API parameters are configured.
    return RECOMMENDED_API_VERSION;
  }
}
