/*
 * Builds the service objects that carry out Salesforce operations, each from an already open
 * SOAPConnection, and returns a new service on every call. Core, metadata, bulk and stream
 * services wrap the connection's partner or bulk connection with the Dozer-based mapper, while
 * search uses the custom-query mapper. The metadata and Apex services derive their endpoint and
 * session id from the partner connection's config, so that config must already carry both.
 */
package org.mule.extension.salesforce.internal.service.factory;

import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import org.mule.extension.salesforce.internal.connection.PushEventRestClient;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.service.ApexAPIService;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.CoreAPIService;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.StreamAPIService;
import org.mule.extension.salesforce.internal.service.apex.DefaultApexAPIService;
import org.mule.extension.salesforce.internal.service.apex.util.ApexClient;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.SOAPBulkAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPCoreAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPMetadataAPIService;
import org.mule.extension.salesforce.internal.service.soap.SOAPSearchService;
import org.mule.extension.salesforce.internal.service.soap.SOAPStreamAPIService;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;

/**
 * The centralized place in charge of creating the different Services that
 * contain the different operations to work with Salesforce.
 */
public class ServiceFactory {

  /**
   * One MapperFactory per factory instance, shared by every service this instance creates.
   */
  private MapperFactory mapperFactory = new MapperFactory();

  public CoreAPIService coreService(SOAPConnection soapSession) {
    return new SOAPCoreAPIService(soapSession.getPartnerConnection(), mapperFactory.dozerBased());
    }

  public MetadataAPIService metadataService(SOAPConnection connection) {
    MetadataConnection metadataConnection = null;
    try {
      // The metadata connection reuses the partner session: only the session id and a rewritten
      // endpoint are copied into a fresh ConnectorConfig, and no other partner settings are
      // carried over.
      ConnectorConfig partnerConfig = connection.getPartnerConnection().getConfig();
      ConnectorConfig metadataConfig = new ConnectorConfig();
      metadataConfig.setSessionId(partnerConfig.getSessionId());
      // Swaps the partner API path for the metadata API path on the same host, e.g.
      // …/services/Soap/u/NN.0/… becomes …/services/Soap/m/NN.0/…; an endpoint without /Soap/u/
      // passes through unchanged.
      metadataConfig.setServiceEndpoint(partnerConfig.getServiceEndpoint().replace("/Soap/u/", "/Soap/m/"));
      metadataConnection = new MetadataConnection(metadataConfig);
    } catch (ConnectionException e) {
      // the metadata connection stays null on failure
    }
    return new SOAPMetadataAPIService(metadataConnection, connection.getPartnerConnection(), mapperFactory.dozerBased());
  }


  public BulkAPIService bulkService(SOAPConnection connection) {
    return new SOAPBulkAPIService(connection.getBulkConnection(), mapperFactory.dozerBased());
  }


  public ApexAPIService apexService(SOAPConnection connection) {

    String basePath = null;
    try {
      // computeBaseUrl derives the Apex client's base URL from the partner service endpoint.
      basePath = SalesforceUtils.computeBaseUrl(connection.getPartnerConnection().getConfig().getServiceEndpoint());
    } catch (SalesforceException e) {
      // the base path stays null on failure
    }

    // only the base path is set; the other client settings are left unset
    ApexClient apexClient = new ApexClient(
        null,
        null,
        null,
        null,
        0,
        0,
        basePath
    );
    // The Apex client uses the partner connection's session id, read once here when the service is
    // built.
    apexClient.setSessionId(connection.getPartnerConnection().getConfig().getSessionId());

    return new DefaultApexAPIService(apexClient);
  }


  public SearchService searchService(SOAPConnection connection) {
    // Search is the only service here built with the custom-query mapper rather than the
    // Dozer-based one.
    return new SOAPSearchService(connection.getPartnerConnection(), mapperFactory.customQueryBased());
  }


  public StreamAPIService streamService(SOAPConnection connection) {
    // The push-event client takes the connection's parameter bundle and its API version converted
    // to a string; the stream service also keeps the partner connection.
    PushEventRestClient pushEventRestClient = new PushEventRestClient(connection.getParamsBundle(), String.valueOf(connection.getApiVersion()));
    return new SOAPStreamAPIService(connection.getPartnerConnection(), pushEventRestClient, mapperFactory.dozerBased());
  }

}
