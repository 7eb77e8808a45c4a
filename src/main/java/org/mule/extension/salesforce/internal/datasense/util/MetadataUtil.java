/*
 * Static helpers that pull the connection or a configuration out of a MetadataContext. An empty
 * Optional becomes a MetadataResolvingException with FailureCode.UNKNOWN, so callers get a
 * metadata resolution error rather than an empty value. The Apex variant unwraps two Optional
 * layers and then casts the configuration instance's value.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.Optional;

import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.module.extension.internal.runtime.config.LifecycleAwareConfigurationInstance;

public class MetadataUtil {
  public static SOAPConnection extractConnection(MetadataContext metadataContext) throws ConnectionException, MetadataResolvingException {
    Optional<SOAPConnection> optionalConnection = metadataContext.getConnection();
    // The connection's generic type is taken as SOAPConnection here, with no check of its own.
    return optionalConnection.orElseThrow(() -> new MetadataResolvingException("No connection available.", FailureCode.UNKNOWN));
  }

  public static MetadataConfiguration extractMetadataConfiguration(MetadataContext metadataContext) throws MetadataResolvingException {
    Optional<MetadataConfiguration> optionalConfiguration = metadataContext.getConfig();
    return optionalConfiguration.orElseThrow(() -> new MetadataResolvingException("No configuration available.", FailureCode.UNKNOWN));
  }

  public static ApexConfiguration extractApexConfiguration(MetadataContext metadataContext) throws MetadataResolvingException {
    // the configuration comes wrapped in a nested Optional holding the configuration instance
    Optional<Optional<LifecycleAwareConfigurationInstance>> optionalConfiguration = metadataContext.getConfig();
    Optional<LifecycleAwareConfigurationInstance> optionalConfigInstance = optionalConfiguration.orElseThrow(() -> new MetadataResolvingException("No configuration available.", FailureCode.UNKNOWN));
    // Both layers use the same message, so the exception does not say which layer was empty.
    LifecycleAwareConfigurationInstance configurationInstance= optionalConfigInstance.orElseThrow(() -> new MetadataResolvingException("No configuration available.", FailureCode.UNKNOWN));
    // A configuration value of any other class fails here with a ClassCastException.
    return (ApexConfiguration) configurationInstance.getValue();
  }
}
