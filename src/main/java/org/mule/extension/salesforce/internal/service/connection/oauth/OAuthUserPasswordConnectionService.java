/*
 * Connects to Salesforce with the OAuth username-password flow. A LoginServiceImpl posts the
 * consumer key and secret, together with the username and password joined to the security token,
 * to the token endpoint. The access token and instance URL it returns are stored in the inherited
 * fields. postAuthorization then builds the partner connection from them, a bulk connection is
 * added, and both are returned in a DTO with the token and API version.
 */
package org.mule.extension.salesforce.internal.service.connection.oauth;

import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.PartnerConnection;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.param.bundle.OAuthUserPassParamBundle;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.util.login.AuthenticationContext;
import org.mule.extension.salesforce.internal.service.connection.util.login.BasicAuthRequest;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginService;
import org.mule.extension.salesforce.internal.service.connection.util.login.LoginServiceImpl;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.transport.transformer.JsonInputStreamToMap;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthUserPasswordConnectionService extends AbstractOAuthConnectionService<OAuthUserPassParamBundle> {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthUserPasswordConnectionService.class);

  @Override
  public SalesForceConnectionDTO<OAuthUserPassParamBundle> connect(OAuthUserPassParamBundle parametersBundle)
      throws ConnectionException {
    verifyProxy(parametersBundle);
    verifyApiVersion(parametersBundle);

    // A new login service is built on each connect, using the bundle's proxy settings and
    // timeouts; its JSON response is turned into a map by JsonInputStreamToMap.
    LoginService loginService =
        new LoginServiceImpl(new HttpClientService(parametersBundle.getProxyHost(), parametersBundle.getProxyPort(),
                                                   parametersBundle.getProxyUsername(), parametersBundle.getProxyPassword(),
                                                   parametersBundle.getConnectionTimeout(), parametersBundle.getReadTimeout()),
                             new JsonInputStreamToMap());

    try {
      AuthenticationContext authenticationContext = loginService.login(buildBasicAuthRequest(parametersBundle));
      // Both values must be stored before postAuthorization, which rejects a null token or
      // instance URL.
      setOAuth2AccessToken(authenticationContext.getAccessToken());
      setOAuth2instanceId(authenticationContext.getInstanceUrl());
      PartnerConnection partnerConnection = postAuthorization(parametersBundle);
      BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);

      SalesForceConnectionDTO<OAuthUserPassParamBundle> authSession = new SalesForceConnectionDTO<>(partnerConnection,
                                                                                                       bulkConnection);
      authSession.setAuthSessionId(this.getOAuth2AccessToken());
      authSession.setApiVersion(this.getApiVersion(parametersBundle));

      return authSession;
    } catch (Exception e) {
      LOGGER.error("Failed establishing connection with salesforce", e);
      throw new ConnectionException("Failed establishing connection with salesforce", e);
    }
  }

  private BasicAuthRequest buildBasicAuthRequest(OAuthUserPassParamBundle bundle) {
    BasicAuthRequest basicAuthRequest = new BasicAuthRequest();
    basicAuthRequest.setClientId(bundle.getoAuthUserPassParams().getConsumerKey());
    basicAuthRequest.setClientSecret(bundle.getoAuthUserPassParams().getConsumerSecret());
    basicAuthRequest.setUrl(bundle.getConnectionParams().getTokenEndpoint());
    basicAuthRequest.setUsername(bundle.getoAuthUserPassParams().getUsername());
    // The security token is appended directly to the password, and a null token becomes empty,
    // e.g. "secret" with "ABC" gives "secretABC", while "secret" with null gives "secret".
    basicAuthRequest.setPassword(bundle.getoAuthUserPassParams().getPassword() +
        StringUtils.defaultString(bundle.getoAuthUserPassParams().getSecurityToken()));
    return basicAuthRequest;
  }

  @Override
  public Double getApiVersion(OAuthUserPassParamBundle parametersBundle) {
    // No null guard here: the bundle must carry API parameters, or this throws
    // NullPointerException.
    return parametersBundle.getApiParams().getApiVersion();
  }
}
