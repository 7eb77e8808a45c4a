package org.mule.extension.salesforce.internal.service.dto.core;

/**
 * A delete outcome; the fields of a save result.
 */
public class DeleteResultDTO extends SaveResultDTO {
}
