/*
 * Declares the Apex configuration of the connector: it exposes the operations of ApexOperations
 * over one of four connection providers and adds one parameter group of Apex settings. The runtime
 * fills the annotated field when the configuration is created, and the getter and setter give
 * access to it from code.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.ApexOperations;
import org.mule.modules.salesforce.groups.ApexSettingsParameters;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Only ApexOperations is bound here; unlike the stream and listener configurations, no sources are
 * declared.
 */
@Operations(ApexOperations.class)
@ConnectionProviders({
    // The four providers stand for basic, JWT, SAML and OAuth username-password authentication;
    // each configuration instance connects through whichever one the application declares.
    BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class,
})
@Configuration(name = "sfdc-apex")
@DisplayName(value = "Salesforce Apex")
public class ApexConfiguration
{

    // The fields of ApexSettingsParameters show up as parameters of this configuration, grouped
    // under the Apex heading, rather than as one nested object.
    @ParameterGroup(name = "Apex")
    private ApexSettingsParameters apexParameters;

    /**
     * @return the apexParameters
     */
    public ApexSettingsParameters getApexParameters()
    {
        return apexParameters;
    }

    /**
     * @param apexParameters the apexParameters to set
     */
    public void setApexParameters(ApexSettingsParameters apexParameters)
    {
        this.apexParameters = apexParameters;
    }


}
