/*
 * Declares schema and metadata access: describing one object or all objects, creating or updating
 * metadata of a given type from field maps, and deploying from a DeployMetadataRequestDTO. The
 * describe calls take per-call headers, while the write calls do not.
 */
package org.mule.extension.salesforce.internal.service;

import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.service.dto.metadata.DeployMetadataRequestDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public interface MetadataAPIService
{
    DescribeSObjectDTO describeSObject( String sObjectName, Map<String, Object> requestHeaders );

    DescribeGlobalResultDTO describeGlobal( Map<String, Object> requestHeaders );

    /**
     * One method serves both create and update, chosen by metadataOperationType. Its results use
     * the metadata package's own SaveResultDTO, not the core one.
     */
    List<SaveResultDTO> createUpdateMetadata( String metadataType, List<Map<String, Object>> metadata, MetadataOperationType metadataOperationType )
            throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException, UnableToRetrieveResponseException;

    /**
     * Returns void, so no deployment result comes back through this call.
     */
    void deployMetadata( DeployMetadataRequestDTO deployMetadataRequest );
}
