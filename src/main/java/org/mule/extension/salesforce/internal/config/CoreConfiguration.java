/*
 * Declares the Core configuration, which groups the general record operations with the search
 * operations under one element and the four shared connection providers. It has no parameters or
 * sources of its own.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.CoreOperations;
import org.mule.extension.salesforce.internal.operation.SearchOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Configuration(name = "sfdc-core")
@Operations({
    CoreOperations.class,
    SearchOperations.class
})
@ConnectionProviders({
    BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class,
})
@DisplayName(value = "Salesforce Core")
public class CoreConfiguration {

}
