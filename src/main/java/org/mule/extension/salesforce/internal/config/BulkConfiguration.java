/*
 * Declares the Bulk configuration of the connector, binding BulkOperations to the four shared
 * connection providers. It carries no parameters or sources of its own, so its only settings come
 * from the chosen provider.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.BulkOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * The name sfdc-bulk is the identifier under which this configuration is declared in an
 * application.
 */
@Configuration(name = "sfdc-bulk")
@Operations(BulkOperations.class)
@ConnectionProviders({
    BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class,
})
@DisplayName(value = "Salesforce Bulk")
public class BulkConfiguration {

}
