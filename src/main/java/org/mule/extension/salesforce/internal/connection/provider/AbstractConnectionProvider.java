package org.mule.extension.salesforce.internal.connection.provider;

import org.mule.extension.salesforce.api.param.ConnectionParams;
import org.mule.extension.salesforce.api.param.ProxySettingsParams;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.config.Tabs;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.connection.AbstractConnectionService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;

/**
 * The parameter groups every provider has, and the connect step they share: the bundle goes to a
 * new connection service, because the OAuth services keep the token of one connect in their fields.
 */
public abstract class AbstractConnectionProvider implements ConnectionProvider<SOAPConnection> {

  @ParameterGroup(name = Tabs.CONNECTION)
  private ConnectionParams connectionParams;

  @ParameterGroup(name = Tabs.PROXY)
  private ProxySettingsParams proxySettingsParams;

  protected <PB extends ParamsBundle> SOAPConnection connect(PB bundle, AbstractConnectionService<PB> service)
      throws ConnectionException {
    bundle.setConnectionParams(connectionParams);
    bundle.setProxySettingsParams(proxySettingsParams);
    return new SOAPConnection(service.connect(bundle), bundle, service, this);
  }

  /**
   * Nothing is held locally beyond the connection itself; its session is left to expire on the
   * service.
   */
  @Override
  public void disconnect(SOAPConnection connection) {}
}
