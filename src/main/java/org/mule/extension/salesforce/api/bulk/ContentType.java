package org.mule.extension.salesforce.api.bulk;

/**
 * The content type of a bulk job's batches; constants carry the Bulk API names.
 */
public enum ContentType {
  XML, CSV, JSON, ZIP_XML, ZIP_CSV, ZIP_JSON
}
