/*
 * Declares the configuration named listener-config, whose only job is to bind four message sources
 * to the connector's shared authentication choices. Flows that use any of these listeners refer to
 * this configuration, and the runtime opens the connection through the provider chosen there.
 */
package org.mule.extension.salesforce.internal.config;

import org.mule.extension.salesforce.internal.connection.provider.BasicConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.JWTConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.OAuthUserPassConnectionProvider;
import org.mule.extension.salesforce.internal.connection.provider.SAMLConnectionProvider;
import org.mule.extension.salesforce.internal.source.ReplayStreamingChannelSource;
import org.mule.extension.salesforce.internal.source.ReplayTopicSource;
import org.mule.extension.salesforce.internal.source.SubscribeStreamingChannelSource;
import org.mule.extension.salesforce.internal.source.SubscribeTopicSource;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;

/**
 * Source-only configuration: it declares no operations, only the replay and subscribe listeners of
 * topics and streaming channels, which share the same four connection providers.
 */
@Configuration(name = "listener-config")
@ConnectionProviders({
    // Same four providers as the other configurations, so a listener can authenticate in any of
    // the ways an operation can.
    BasicConnectionProvider.class,
    JWTConnectionProvider.class,
    SAMLConnectionProvider.class,
    OAuthUserPassConnectionProvider.class,
})
@Sources({
    // SubscribeTopicSource is also declared by StreamConfiguration, so topic subscription is
    // available from either configuration.
    ReplayTopicSource.class,
    SubscribeTopicSource.class,
    SubscribeStreamingChannelSource.class,
    ReplayStreamingChannelSource.class})
public class BayeuxConfiguration {

}
