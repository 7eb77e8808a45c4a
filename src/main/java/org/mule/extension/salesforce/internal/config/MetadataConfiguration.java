/*
 * Declares the Metadata configuration, binding MetadataOperations to the four shared connection
 * providers under the name sfdc-metadata. Like Bulk and Core, it defines no parameters or sources
 * of its own.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.MetadataOperations;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * This name identifies the configuration in an application; the display name below is what users
 * see.
 */
@Configuration(name = "sfdc-metadata")
@Operations(MetadataOperations.class)
@ConnectionProviders({
    BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class,
})
@DisplayName(value = "Salesforce Metadata")
public class MetadataConfiguration {

}
