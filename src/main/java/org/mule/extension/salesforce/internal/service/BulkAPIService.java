/*
 * Declares the asynchronous bulk operations. Jobs are created for an operation and an object name,
 * and batches of records, a raw stream or a query are then added under a JobInfo. Jobs are closed
 * or aborted by their id, and batch status and results are read back either as DTOs or as raw
 * InputStreams. The createBulk, updateBulk, upsertBulk and hardDeleteBulk methods take only an
 * object name, records and a batch size, with no job argument.
 */
package org.mule.extension.salesforce.internal.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoListDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;

public interface BulkAPIService
{
    /**
     * Takes a RequestHeaders holder rather than the plain header map that the batch methods take.
     */
    JobInfoDTO createJob( OperationEnum operation, String sObjectName, CreateJobRequest createJobRequest, RequestHeaders requestHeaders ) throws AsyncException;

    JobInfoDTO closeJob( String jobId ) throws AsyncException, UnableToRetrieveResponseException;

    JobInfoDTO abortJob( String jobId ) throws AsyncException, UnableToRetrieveResponseException;

    JobInfoDTO jobInfo( String jobId );

    /**
     * Records are field maps, and the boxed Integer batchSize comes with them, yet the call
     * returns a single BatchInfoDTO.
     */
    BatchInfoDTO createBatch( JobInfo jobInfo, List<Map<String, Object>> records, Map<String, Object> requestHeaders, Integer batchSize ) throws AsyncException, InvalidRequestDataException;

    /**
     * Takes batch content as a raw InputStream instead of a list of field maps.
     */
    BatchInfoDTO createBatchStream( JobInfo jobInfo, InputStream content, Map<String, Object> requestHeaders ) throws AsyncException;

    BatchInfoDTO createBulk( String sObjectName, List<Map<String, Object>> records, Integer batchSize ) throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

    BatchInfoDTO updateBulk( String sObjectName, List<Map<String, Object>> records, Integer batchSize ) throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

    /**
     * Adds a batch that carries a query string instead of records.
     */
    BatchInfoDTO createBatchForQuery( JobInfo jobInfo, String query ) throws AsyncException;

    BatchInfoDTO upsertBulk( String sObjectName, String externalIdField, List<Map<String, Object>> records, Integer batchSize ) throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

    BatchInfoDTO hardDeleteBulk( String sObjectName, List<Map<String, Object>> records, Integer batchSize ) throws AsyncException, UnableToRetrieveResponseException, InvalidRequestDataException;

    /**
     * Returns results as a DTO; batchResultStream below returns an InputStream instead.
     */
    BatchResultDTO batchResult( BatchInfo batchInfo ) throws AsyncException, UnableToRetrieveResponseException;

    InputStream batchResultStream( BatchInfo batchInfo, Map<String, Object> requestHeaders ) throws AsyncException;

    /**
     * Takes a ContentType alongside the batch it looks up.
     */
    BatchInfoDTO batchInfo( BatchInfo batchInfo, ContentType contentType ) throws AsyncException, UnableToRetrieveResponseException;

    InputStream queryResultStream( BatchInfo batchInfo, Map<String, Object> requestHeaders ) throws AsyncException, UnableToRetrieveResponseException;

    /**
     * Lists the batches of one job, found by the job's id.
     */
    BatchInfoListDTO batchInfoList( String jobId ) throws AsyncException, UnableToRetrieveResponseException;
}
