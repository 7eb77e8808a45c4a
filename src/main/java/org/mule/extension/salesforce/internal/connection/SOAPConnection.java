package org.mule.extension.salesforce.internal.connection;

import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.PartnerConnection;

import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.service.connection.AbstractConnectionService;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.runtime.api.connection.ConnectionProvider;

/**
 * The connection every operation, source and resolver receives. It keeps what the provider built:
 * the connection DTO, the parameters bundle, the connection service, and the provider itself, so
 * that a source can connect again after its session is lost.
 */
public class SOAPConnection {

  private final SalesForceConnectionDTO<?> connectionDTO;
  private final ParamsBundle paramsBundle;
  private final AbstractConnectionService service;
  private final ConnectionProvider<SOAPConnection> sourceConnectionProvider;

  public <PB extends ParamsBundle> SOAPConnection(SalesForceConnectionDTO<PB> connectionDTO, PB paramsBundle,
                                                  AbstractConnectionService<PB> service,
                                                  ConnectionProvider<SOAPConnection> sourceConnectionProvider) {
    this.connectionDTO = connectionDTO;
    this.paramsBundle = paramsBundle;
    this.service = service;
    this.sourceConnectionProvider = sourceConnectionProvider;
  }

  public PartnerConnection getPartnerConnection() {
    return connectionDTO.getPartnerConnection();
  }

  public BulkConnection getBulkConnection() {
    return connectionDTO.getBulkConnection();
  }

  public ParamsBundle getParamsBundle() {
    return paramsBundle;
  }

  public Double getApiVersion() {
    return connectionDTO.getApiVersion();
  }

  public ConnectionProvider<SOAPConnection> getSourceConnectionProvider() {
    return sourceConnectionProvider;
  }

  /**
   * A new client on every call, on this connection's session.
   */
  @SuppressWarnings("unchecked")
  public SalesforceBayeuxClient getBayeuxClient() throws SalesforceException {
    return service.createBayeuxClient(getPartnerConnection(), paramsBundle, false);
  }

  @SuppressWarnings("unchecked")
  public SalesforceBayeuxClient getBayeuxClientWithReplay() throws SalesforceException {
    return service.createBayeuxClient(getPartnerConnection(), paramsBundle, true);
  }
}
