package org.mule.extension.salesforce.internal.service.connection.bayeux;

/**
 * TEMPORARY placeholder so that the connection classes compile; the streaming issue writes the
 * Bayeux client.
 */
public class SalesforceBayeuxClient {
}
