package org.mule.extension.salesforce.api.bulk;

/**
 * The operation of a bulk job; constants carry the Bulk API names.
 */
public enum OperationEnum {
  insert, upsert, update, delete, hardDelete, query, queryAll
}
