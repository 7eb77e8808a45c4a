package org.mule.extension.salesforce.api.bulk;

/**
 * How a bulk job processes its batches; constants carry the Bulk API names.
 */
public enum ConcurrencyMode {
  Parallel, Serial
}
