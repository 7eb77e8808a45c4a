package org.mule.modules.salesforce.metadata.category.connection;

import org.mule.api.MuleEvent;
import org.mule.api.retry.RetryPolicyTemplate;

/**
 * K selects which connection is acquired, and callers pass that same key back when releasing or
 * destroying the connection it produced.
 */
public interface ConnectionManager<K, C extends Connection> {

    /**
     * Returns a connected instance of {@code C}
     *
     * @return a {@link Connection}
     * @throws Exception if it cannot connect
     */

    C acquireConnection(K connectionKey) throws Exception;

    /**
     * Disconnects the given {@code connection}
     *
     * @param connection a {@link Connection}
     */

    void releaseConnection(K connectionKey, C connection) throws Exception;

    /**
     * Destroy the given connection
     *
     * @param connection the connection to destroy
     */

    void destroyConnection(K connectionKey, C connection) throws Exception;

    /**
     * Returns the default connection key to be used in operations
     * @return the default connection key
     */
    K getDefaultConnectionKey();

    /**
     * Returns the connection key to be used in operations based on the incoming MuleEvent
     *
     * @return the connection key
     */
    K getEvaluatedConnectionKey(MuleEvent muleEvent) throws Exception;

    /**
     * Retry policy template this manager exposes to its callers.
     */
    RetryPolicyTemplate getRetryPolicyTemplate();
}
