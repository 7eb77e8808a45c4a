/*
 * Entry point that declares the Salesforce connector to the Mule extension framework. The class
 * has no body of its own; the annotations register six separate configurations and the error type
 * enum.
 */
package org.mule.extension.salesforce.internal;

import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.ApexConfiguration;
import org.mule.extension.salesforce.internal.config.BayeuxConfiguration;
import org.mule.extension.salesforce.internal.config.BulkConfiguration;
import org.mule.extension.salesforce.internal.config.CoreConfiguration;
import org.mule.extension.salesforce.internal.config.MetadataConfiguration;
import org.mule.extension.salesforce.internal.config.StreamConfiguration;
import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * An application picks one of these configurations per element it declares, and each configuration
 * brings its own set of operations and sources. The errors that operations raise come from
 * SalesforceErrorType.
 */
@Configurations({BulkConfiguration.class, CoreConfiguration.class, MetadataConfiguration.class,
    ApexConfiguration.class, BayeuxConfiguration.class, StreamConfiguration.class})
@Extension(name = "Salesforce", description = "Connector to manipulate specific data to Salesforce CRM.")
@ErrorTypes(SalesforceErrorType.class)
public class SalesforceExtension {}
