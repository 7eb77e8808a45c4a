/*
 * Builds a connection from the OAuth username-password parameter group and the API group.
 */
package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.ApiParams;
import org.mule.extension.salesforce.api.param.OAuthUserPassParams;
import org.mule.extension.salesforce.api.param.bundle.OAuthUserPassParamBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.oauth.OAuthUserPasswordConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;

/**
 * OAuth 2.0 username-password: the connected app and the user's credentials are exchanged at the
 * token endpoint for an access token, which becomes the session.
 */
public class OAuthUserPassConnectionProvider extends AbstractConnectionProvider {

  @ParameterGroup(name = "OAuth Username Password")
  private OAuthUserPassParams oAuthUserPassParams;

  @ParameterGroup(name = "API")
  private ApiParams apiParams;

  @Override
  public SOAPConnection connect() throws ConnectionException {
    // A new bundle on each connect; the inherited connect adds the connection and proxy groups to
    // it before the service runs.
    OAuthUserPassParamBundle bundle = new OAuthUserPassParamBundle();
    bundle.setOAuthUserPassParams(oAuthUserPassParams);
    bundle.setApiParams(apiParams);
    // A fresh service per call, so a token held in one service's fields is never shared between
    // connections.
    return connect(bundle, new OAuthUserPasswordConnectionService());
  }
}
