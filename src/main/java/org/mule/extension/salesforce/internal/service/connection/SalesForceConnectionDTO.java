/*
 * Holds the outcome of a connect call: the Partner and Bulk connections are fixed at construction,
 * while the session id and API version are set afterwards through setters and stay null until the
 * caller sets them.
 */
package org.mule.extension.salesforce.internal.service.connection;

import com.sforce.async.BulkConnection;
import com.sforce.soap.partner.PartnerConnection;

import org.mule.extension.salesforce.api.param.bundle.ParamsBundle;

/**
 * Result of a connection service's connect call. It holds the Partner connection, the Bulk connection,
 * the session id and the API version in use.
 */
public class SalesForceConnectionDTO<PB extends ParamsBundle> {

    private PartnerConnection partnerConnection;
    private BulkConnection bulkConnection;
    /**
     * Exposed through the setAuthSessionId and getAuthSessionId accessors despite the different
     * field name.
     */
    private String sessionAuthId;
    private Double apiVersion;

    public SalesForceConnectionDTO(PartnerConnection partnerConnection, BulkConnection bulkConnection) {
        this.partnerConnection = partnerConnection;
        this.bulkConnection = bulkConnection;
    }

    public PartnerConnection getPartnerConnection() {
        return partnerConnection;
    }

    public BulkConnection getBulkConnection() {
        return bulkConnection;
    }

    public void setAuthSessionId(String sessionAuthId) {
        this.sessionAuthId = sessionAuthId;
    }

    public String getAuthSessionId() {
        return sessionAuthId;
    }

    public Double getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(Double apiVersion) {
        this.apiVersion = apiVersion;
    }
}
