package org.mule.extension.salesforce.internal.datasense.util.enums;

/**
 * Which Metadata API call createUpdateMetadata makes.
 */
public enum MetadataOperationType {
  CREATE, UPDATE
}
