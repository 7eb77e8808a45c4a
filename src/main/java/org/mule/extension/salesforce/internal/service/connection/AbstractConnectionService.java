/*
 * Base for Salesforce connection services: a subclass logs in through connect and supplies the API
 * version, and this class gives it the shared steps. A subclass calls verifyProxy and
 * verifyApiVersion to reject bad parameters before any network call, then fillConnectionConfig to
 * set timeouts, debug logging and the proxy on the ConnectorConfig used to log in. After the
 * Partner connection exists, createBulkConnection and createBayeuxClient derive the Bulk API and
 * CometD endpoints from its service endpoint, so they must be called only after login.
 */
package org.mule.extension.salesforce.internal.service.connection;

import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.StatusCode;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.MessageHandler;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;
import org.mule.extension.salesforce.internal.service.connection.bayeux.SalesforceBayeuxClient;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.soap.SalesforceUtils;
import org.mule.modules.salesforce.ProxyAuthenticator;
import org.mule.modules.salesforce.validator.ValidatorFactory;
import org.mule.modules.salesforce.validator.ValidatorService;
import org.mule.modules.salesforce.validator.dto.ProxyValidator;
import org.mule.runtime.api.connection.ConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnectionService<PB extends ParamsBundle> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractConnectionService.class);
    /**
     * Besides being recommended, this is the highest version verifyApiVersion accepts and the
     * fallback BasicConnectionService uses when no version can be parsed.
     */
    public static final double RECOMMENDED_API_VERSION = 39.0;
    /**
     * Lowest version verifyApiVersion accepts.
     */
    private static final double MIN_SUPPORTED_API_VERSION = 37.0;

    /**
     * Reuses the Partner connection's config, session included, and writes the Bulk REST endpoint
     * into that same config object, so the Partner connection's config changes too.
     */
    protected BulkConnection createBulkConnection(PartnerConnection partnerConnection, PB bundle) throws SalesforceException {
        String partnerUrlField = partnerConnection.getConfig().getServiceEndpoint();
        if (partnerUrlField == null) {
            throw new SalesforceException("Unable to configure connection with Bulk API - Partner URL could not be retrieved");
        }
        try {
            String baseUrl = SalesforceUtils.computeBaseUrl(partnerUrlField);
            // The version is a Double, so 39.0 gives a path ending in "/services/async/39.0".
            String restEndpoint = baseUrl + "/services/async/" + getApiVersion(bundle);
            partnerConnection.getConfig().setRestEndpoint(restEndpoint);
            return new BulkConnection(partnerConnection.getConfig());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to configure connection with Bulk API", e);
        }
    }

    /**
     * Builds the streaming URL as base URL + "/cometd/" + version, e.g. ending in "/cometd/39.0";
     * unlike createBulkConnection it does not check the service endpoint for null first.
     */
    public SalesforceBayeuxClient createBayeuxClient(PartnerConnection partnerConnection, PB bundle,
                                                        boolean withReplay)
            throws SalesforceException {
        return new SalesforceBayeuxClient(SalesforceUtils.computeBaseUrl(partnerConnection.getConfig().getServiceEndpoint())
                                                  + getCometdResource() + getApiVersion(bundle), partnerConnection);
    }

    private String getCometdResource() {
        return "/cometd/";
    }

    public abstract SalesForceConnectionDTO<PB> connect(PB parametersBundle) throws ConnectionException;

    public abstract Double getApiVersion(PB parametersBundle);

    /**
     * Accepts only 37.0 to 39.0: 36.0 throws, 38.0 logs a warning and passes, 39.0 passes
     * silently, 40.0 throws.
     */
    protected void verifyApiVersion(PB parametersBundle) throws ConnectionException {
        Double apiVersion = getApiVersion(parametersBundle);
        if (apiVersion < MIN_SUPPORTED_API_VERSION) {
            throw new ConnectionException("Unsupported API version " + apiVersion + " Recommended version is " +
                                                  RECOMMENDED_API_VERSION);
        }
        if (apiVersion < RECOMMENDED_API_VERSION) {
            logger.warn("API version " + apiVersion + " is lower than the recommended " +
                                RECOMMENDED_API_VERSION + " version");
        } else if (apiVersion > RECOMMENDED_API_VERSION) {
            throw new ConnectionException("Unsupported API version " + apiVersion + " Recommended version is " +
                                                  RECOMMENDED_API_VERSION);
        }
    }

    /**
     * Wraps validation failures in the Mule ConnectionException so connect implementations raise a
     * single exception type.
     */
    protected void verifyProxy(PB parametersBundle) throws ConnectionException {
        try {
            ValidatorService validatorService = new ValidatorService(new ValidatorFactory());
            validatorService.validate(ProxyValidator.class, parametersBundle.buildProxyDTO());
        } catch (SalesforceException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    protected void fillConnectionConfig(ConnectorConfig connectorConfig, PB bundle) {

        // With manual login off, the library logs in itself when a connection is created from this
        // config.
        connectorConfig.setManualLogin(false);
        connectorConfig.setCompression(false);
        connectorConfig.setConnectionTimeout(bundle.getConnectionTimeout());
        connectorConfig.setReadTimeout(bundle.getReadTimeout());
        // The handler is added only when debug logging is on, and it logs every request and
        // response body in full, decoded as UTF-8.
        if (logger.isDebugEnabled()) {
            connectorConfig.addMessageHandler(new MessageHandler() {

                @Override
                public void handleRequest(URL endpoint, byte[] request) {
                    logger.debug("Sending request to " + endpoint.toString());
                    logger.debug(new String(request, Charset.forName("UTF-8")));

                }

                @Override
                public void handleResponse(URL endpoint, byte[] response) {
                    logger.debug("Receiving response from " + endpoint.toString());
                    logger.debug(new String(response, Charset.forName("UTF-8")));
                }
            });
        }

        String proxyHost = bundle.getProxyHost();
        Integer proxyPort = bundle.getProxyPort();
        // No proxy is set when the host is null or empty; once a host is given, a port is
        // required.
        if (StringUtils.isNotEmpty(proxyHost)) {
            if (proxyPort == null) {
                throw new IllegalArgumentException("Proxy port cannot be null");
            }

            // Only when both username and password are non-empty is the authenticator installed,
            // and Authenticator.setDefault is JVM-wide, so it affects every connection in the
            // process, not just this one.
            if (StringUtils.isNotEmpty((bundle.getProxyUsername())) && StringUtils.isNotEmpty((bundle.getProxyPassword()))) {
                ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(bundle.getProxyUsername(),
                                                                               bundle.getProxyPassword());
                Authenticator.setDefault(proxyAuthenticator);

                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                connectorConfig.setProxy(proxy);
            } else {
                connectorConfig.setProxy(proxyHost, proxyPort);
            }
        }
    }
}
