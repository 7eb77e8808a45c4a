/*
 * Declares the Stream configuration, the only one here that combines operations and a source:
 * StreamOperations together with topic subscription, over the four shared connection providers. It
 * has no parameters of its own, so all its settings come from the provider that is chosen.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.operation.StreamOperations;
import org.mule.extension.salesforce.internal.source.SubscribeTopicSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Only topic subscription is offered here; the replay sources and the streaming-channel sources
 * are declared only by the listener configuration.
 */
@Sources({SubscribeTopicSource.class})
@Operations(StreamOperations.class)
@ConnectionProviders({
    BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class,
})
@Configuration(name = "sfdc-stream")
@DisplayName(value = "Salesforce Stream")
public class StreamConfiguration
{

}
