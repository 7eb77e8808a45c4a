package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.ApiParams;
import org.mule.extension.salesforce.api.param.OAuthParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthTokenBearerParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthJWTConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;

/**
 * OAuth 2.0 JWT bearer: a JWT signed with the key store's key is exchanged at the token endpoint for
 * an access token, which becomes the session.
 */
public class JWTConnectionProvider extends AbstractConnectionProvider {

  @ParameterGroup(name = "OAuth JWT")
  private OAuthParams oauthParams;

  @ParameterGroup(name = "API")
  private ApiParams apiParams;

  @Override
  public SOAPConnection connect() throws ConnectionException {
    OAuthTokenBearerParamBundle bundle = new OAuthTokenBearerParamBundle();
    bundle.setOauthParams(oauthParams);
    bundle.setApiParams(apiParams);
    return connect(bundle, new OAuthJWTConnectionService());
  }
}
