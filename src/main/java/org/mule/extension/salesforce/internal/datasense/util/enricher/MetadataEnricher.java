package org.mule.extension.salesforce.internal.datasense.util.enricher;

/**
 * Adds the metadata of one field to the type being built.
 */
public interface MetadataEnricher {

  void enrich();
}
