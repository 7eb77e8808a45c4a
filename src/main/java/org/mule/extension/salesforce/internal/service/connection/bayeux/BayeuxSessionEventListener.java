/*
 * Two callbacks, for a lost session and a lost connection, each able to throw SalesforceException;
 * the streaming sources here answer both by resubscribing.
 */
package org.mule.extension.salesforce.internal.service.connection.bayeux;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

public interface BayeuxSessionEventListener {

  void handleSessionDown() throws SalesforceException;
  void handleConnectionDown() throws SalesforceException;
}
