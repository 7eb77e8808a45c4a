package org.mule.extension.salesforce.internal.service.connection.bayeux;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * The BayeuxConnectionEventListener is used in cases that we need re-create a session or connection to SalesForce e.g. expired
 * session, lost connection.
 */
public interface BayeuxConnectionEventListener {

    /**
     * The re-create session event needs be implemented in order to create a new valid session with SalesForce.
     */
    void onRecreateSession() throws SalesforceException;

    /**
     * The re-create connection event needs be implemented in order to create a new valid Bayeux connection with SalesForce.
     */
    void onRecreateConnection() throws SalesforceException;

}
