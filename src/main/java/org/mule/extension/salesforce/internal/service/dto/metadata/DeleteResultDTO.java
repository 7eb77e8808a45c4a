/*
 * A DTO for delete results with exactly the members of SaveResultDTO.
 */
package org.mule.extension.salesforce.internal.service.dto.metadata;

public class DeleteResultDTO extends SaveResultDTO {

}
