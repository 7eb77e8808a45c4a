/*
 * Returns the granted token and instance URL, or throws when the call fails or the login is
 * refused.
 */
package org.mule.extension.salesforce.internal.service.connection.util.login;

import java.io.IOException;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;

/**
 * Signs in at a token endpoint.
 */
public interface LoginService {

  AuthenticationContext login(BasicAuthRequest request) throws IOException, SalesforceException;
}
