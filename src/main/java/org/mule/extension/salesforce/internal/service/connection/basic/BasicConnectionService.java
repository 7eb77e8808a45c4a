/*
 * Username and password login: connect checks the proxy and API version, builds a ConnectorConfig
 * from the bundle, opens the Partner connection, which logs in, and then derives the Bulk
 * connection from it. The results are packed with the session id and API version into a
 * SalesForceConnectionDTO. The API version comes from the last path segment of the service
 * endpoint, or of the login URL when no service endpoint is set.
 */
package org.mule.extension.salesforce.internal.service.connection.basic;

import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;

import org.apache.commons.lang.StringUtils;
import org.mule.extension.salesforce.api.param.bundle.BasicParamsBundle;
import org.mule.extension.salesforce.internal.service.connection.AbstractConnectionService;
import org.mule.extension.salesforce.internal.service.connection.SalesForceConnectionDTO;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicConnectionService extends AbstractConnectionService<BasicParamsBundle> {

    private static final Logger logger = LoggerFactory.getLogger(BasicConnectionService.class);

    @Override
    public SalesForceConnectionDTO<BasicParamsBundle> connect(BasicParamsBundle parametersBundle) throws ConnectionException {
        // Both checks run before any network call, so invalid parameters fail fast.
        verifyProxy(parametersBundle);
        verifyApiVersion(parametersBundle);
        try {
            ConnectorConfig config = buildConfig(parametersBundle);
            PartnerConnection partnerConnection = createPartnerConnection(config);
            BulkConnection bulkConnection = createBulkConnection(partnerConnection, parametersBundle);
            SalesForceConnectionDTO<BasicParamsBundle> sfConnectionDTO = new SalesForceConnectionDTO<>(partnerConnection, bulkConnection);
            // Read from the Partner config after login, so it holds the session the login produced
            // or the one preset by buildConfig.
            sfConnectionDTO.setAuthSessionId(partnerConnection.getConfig().getSessionId());
            sfConnectionDTO.setApiVersion(getApiVersion(parametersBundle));
            return sfConnectionDTO;
        } catch (Exception e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    public ConnectorConfig buildConfig(BasicParamsBundle bundle) throws ConnectionException {
        ConnectorConfig result = new ConnectorConfig();

        super.fillConnectionConfig(result, bundle);
        result.setUsername(bundle.getBasicParams().getUsername());
        // The security token is appended to the password, e.g. "secret" and "TOKEN" give
        // "secretTOKEN"; a null token adds nothing.
        result.setPassword(bundle.getBasicParams().getPassword() + StringUtils.defaultString(bundle.getBasicParams().getSecurityToken()));

        String endpoint = bundle.getUrl();
        result.setAuthEndpoint(endpoint);

        if (bundle.getServiceEndpoint() != null) {
            result.setServiceEndpoint(bundle.getServiceEndpoint());
        } else {
            // Without an explicit service endpoint, the auth endpoint is used as service endpoint
            result.setServiceEndpoint(endpoint);
        }

        // A session id given in the bundle is preset on the config.
        if (bundle.getSessionId() != null) {
            result.setSessionId(bundle.getSessionId());
        }

        return result;
    }

    public PartnerConnection createPartnerConnection(ConnectorConfig connectorConfig) throws ConnectionException {
        logger.debug("Creating a Salesforce session using " + connectorConfig.getUsername());
        try {
            PartnerConnection partnerConnection = Connector.newConnection(connectorConfig);
            logger.debug("Session established successfully at instance " + connectorConfig.getServiceEndpoint());
            return partnerConnection;
        } catch (ApiFault e) {
            // API faults are reported with their own exception message rather than getMessage.
            throw new ConnectionException(e.getExceptionMessage(), e);
        } catch (com.sforce.ws.ConnectionException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public Double getApiVersion(BasicParamsBundle parametersBundle) {
        // Same precedence as buildConfig: the version is read from the endpoint the connection
        // will actually use.
        if (parametersBundle.getServiceEndpoint() != null) {
            return computeApiVersion(parametersBundle.getServiceEndpoint());
        } else {
            return computeApiVersion(parametersBundle.getUrl());
        }
    }

    public Double computeApiVersion(String url) {
        // Takes the text after the last "/": ".../services/Soap/u/39.0" yields 39.0, while a
        // trailing slash yields an empty string, which fails to parse and falls back to 39.0.
        String apiVersionAsString = url.substring(url.lastIndexOf("/") + 1);
        Double apiVersion;
        try {
            apiVersion = Double.parseDouble(apiVersionAsString);
        } catch (Exception e) {
            logger.warn("Unable to compute API version. Falling into default version: {}", RECOMMENDED_API_VERSION, e);
            apiVersion = RECOMMENDED_API_VERSION;
        }
        return apiVersion;
    }

}
