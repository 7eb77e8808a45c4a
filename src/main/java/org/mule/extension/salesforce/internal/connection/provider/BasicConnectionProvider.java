package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.BasicParams;
import org.mule.extension.salesforce.api.param.SessionParams;
import org.mule.extension.salesforce.api.param.bundle.BasicParamsBundle;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.basic.BasicConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;

/**
 * Signs in with a username and password through the SOAP login, or uses a given session. The API
 * version is the last segment of the authorization URL (or of the service endpoint).
 */
public class BasicConnectionProvider extends AbstractConnectionProvider {

  @ParameterGroup(name = "Basic Authentication")
  private BasicParams basicParams;

  @ParameterGroup(name = "Session")
  private SessionParams sessionParams;

  @Override
  public SOAPConnection connect() throws ConnectionException {
    BasicParamsBundle bundle = new BasicParamsBundle();
    bundle.setBasicParams(basicParams);
    bundle.setSessionParams(sessionParams);
    return connect(bundle, new BasicConnectionService());
  }
}
