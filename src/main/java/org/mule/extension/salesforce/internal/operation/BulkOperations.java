/*
 * Exposes Salesforce Bulk API job and batch actions as Mule operations. Each operation gets a
 * BulkAPIService for the injected SOAPConnection from the ServiceFactory and hands it the call.
 * Where the service returns a DTO, the operation maps it onto the matching public API type with a
 * Dozer-based BeanMapper; the two stream operations return the service's InputStream directly.
 * Checked service exceptions become ModuleException: AsyncException keeps its own error type,
 * UnableToRetrieveResponseException becomes CONNECTIVITY, and InvalidRequestDataException becomes
 * INVALID_REQUEST_DATA. The batch operations take the JobInfo or BatchInfo that earlier operations
 * return, so a flow creates or looks up a job before it adds or inspects batches.
 */
package org.mule.extension.salesforce.internal.operation;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.BatchInfoList;
import org.mule.extension.salesforce.api.bulk.BatchResult;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.api.error.BulkOperationErrorTypeProvider;
import org.mule.extension.salesforce.api.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.config.BulkConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.datasense.BulkOperationsMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.datasense.SObjectMetadataCategoryResolver;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoListDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.factory.ServiceFactory;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.exception.ModuleException;

public class BulkOperations {

  /**
   * Both factories are built once per operations instance and shared by every operation. Each call
   * asks them for its service and mapper, so no per-call state lives in these fields.
   */
  private ServiceFactory serviceFactory = new ServiceFactory();
  private MapperFactory mapperFactory = new MapperFactory();

  /**
   * Opens a Bulk API job for the given operation and sObject type, and returns the job's details.
   * That JobInfo is what createBatch, createBatchStream and createBatchForQuery expect as input.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public JobInfo createJob(@Config BulkConfiguration configuration,
                           @Connection SOAPConnection connection,
                           OperationEnum operation,
                           @MetadataKeyId(BulkOperationsMetadataCategoryResolver.class) String type,
                           @Content @Optional CreateJobRequest createJobRequest,
                           @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    // The service is bound to the connection of this invocation, so each call talks to the session
    // it was given rather than one cached on the instance.
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // createJobRequest is optional, so it may be null here; the service receives it unchanged
      // together with the request headers.
      JobInfoDTO createJobResult = bulkService.createJob(operation, type, createJobRequest, requestHeaders);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Dozer copies the DTO's matching properties onto a new JobInfo, which keeps the service's
      // internal DTO type out of the operation's public output.
      return beanMapper.map(createJobResult, JobInfo.class);
    } catch (AsyncException e) {
      // AsyncException already carries an error type, so it is rethrown with that type and the
      // original exception as the cause, keeping the message and stack for the flow's error
      // handler. Only this exception type is translated here.
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    }
  }

  /**
   * Closes the job with the given id and returns its updated state. Closing tells Salesforce that
   * no more batches will be added to the job.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public JobInfo closeJob(@Config BulkConfiguration configuration, @Connection SOAPConnection connection, @DisplayName("Job id") String jobId) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      JobInfoDTO jobInfoDto = bulkService.closeJob(jobId);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(jobInfoDto, JobInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      // A failure to read the service's response is reported as CONNECTIVITY rather than as a
      // request error, so a flow can retry it or route it separately.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Aborts the job with the given id and returns the job state reported back. Errors map exactly
   * as in closeJob.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public JobInfo abortJob(@Config BulkConfiguration configuration, @Connection SOAPConnection connection, @DisplayName("Job id") String jobId) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      JobInfoDTO jobInfoDto = bulkService.abortJob(jobId);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(jobInfoDto, JobInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Looks up the current state of a job by id. A flow can poll this operation until the job
   * finishes, or use the result as the JobInfo input for a batch operation.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public JobInfo jobInfo(@Config BulkConfiguration configuration, @Connection SOAPConnection connection, String jobId) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      JobInfoDTO jobInfoResult = bulkService.jobInfo(jobId);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(jobInfoResult, JobInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    }
  }

  /**
   * Adds one batch of records, given as a list of field maps, to an existing job described by
   * jobInfo.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo createBatch(@Config BulkConfiguration configuration,
                               @Connection SOAPConnection connection,
                               @DisplayName("Job info") JobInfo jobInfo,
                               @Content @DisplayName("Payload") List<Map<String, Object>> objects,
                               @DisplayName("Sobject Max Depth") Integer batchSobjectMaxDepth,
                               @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {

    // Request headers are turned into a plain map first because the service's batch calls take
    // headers as a map, not as the RequestHeaders group.
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // batchSobjectMaxDepth is passed through as given; the service uses it when it serializes
      // the field maps into the batch body.
      BatchInfoDTO batchInfoDto = bulkService.createBatch(jobInfo, objects, headers, batchSobjectMaxDepth);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException e) {
      // The service's error code is added to the message text, so with a message of "Bad field"
      // and a code of "INVALID_FIELD" the error reads "Bad field ErrorCode: INVALID_FIELD". The
      // error type is INVALID_REQUEST_DATA either way.
      throw new ModuleException(e.getMessage() + " ErrorCode: " + e.getErrorCode(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Like createBatch, but the payload is a raw InputStream that goes to the service as-is. No
   * record serialization happens here, so this operation takes no max depth parameter.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo createBatchStream(@Config BulkConfiguration configuration,
                                     @Connection SOAPConnection connection,
                                     @DisplayName("Job info") JobInfo jobInfo,
                                     @Content @DisplayName("Payload") InputStream stream,
                                     @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The stream is consumed by the service call. A repeatable payload is needed if the flow
      // reads the same stream again afterwards.
      BatchInfoDTO batchInfoDto = bulkService.createBatchStream(jobInfo, stream, headers);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Submits insert records for an sObject type in one call, without a JobInfo from the caller. The
   * output metadata and the input list type are resolved per sObject type through
   * SObjectMetadataCategoryResolver.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo createBulk(@Config BulkConfiguration configuration,
                              @Connection SOAPConnection connection,
                              @MetadataKeyId @ParameterGroup(name = "Information") @DisplayName("sObject Type") final String type,
                              @ParameterGroup(name = "sObject Field Mappings") @DisplayName("sObjects") @Content @TypeResolver(
                                  SObjectMetadataCategoryResolver.class) final List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional Integer batchSobjectMaxDepth) {

    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The service receives only the type, the records and the optional depth, which may be null
      // because the parameter is optional.
      final BatchInfoDTO batchInfoDto = bulkService.createBulk(type, objects, batchSobjectMaxDepth);
      final BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException e) {
      // Unlike createBatch, this operation reports only the exception's message, without an error
      // code.
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Adds a query batch to an existing job. The SOQL text is the batch content, and its result rows
   * are later read with queryResultStream.
   */
  public BatchInfo createBatchForQuery(@Config BulkConfiguration configuration,
                                       @Connection SOAPConnection connection,
                                       @Content @DisplayName("Job info") JobInfo jobInfo,
                                       @DisplayName("Query") String query) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      BatchInfoDTO batchInfoDto = bulkService.createBatchForQuery(jobInfo, query);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Update counterpart of createBulk: same parameters, same metadata resolution, same error
   * mapping. The records must identify the existing rows they change.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo updateBulk(@Config BulkConfiguration configuration,
                              @Connection SOAPConnection connection,
                              @MetadataKeyId @ParameterGroup(name = "Information") @DisplayName("sObject Type") String type,
                              @ParameterGroup(name = "sObject Field Mappings") @DisplayName("sObjects") @Content @TypeResolver(
                                  SObjectMetadataCategoryResolver.class) final List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional Integer batchSobjectMaxDepth) {

    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The service decides how the objects are serialized and submitted; this operation only maps
      // the returned DTO and translates errors.
      BatchInfoDTO batchInfoDto = bulkService.updateBulk(type, objects, batchSobjectMaxDepth);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Upsert counterpart of createBulk. externalIdFieldName names the field Salesforce matches
   * records on, to decide between insert and update for each record.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo upsertBulk(@Config BulkConfiguration configuration,
                              @Connection SOAPConnection connection,
                              @MetadataKeyId @ParameterGroup(name = "Information") @DisplayName("sObject Type") String type,
                              final String externalIdFieldName,
                              @ParameterGroup(name = "sObject Field Mappings") @DisplayName("sObjects") @Content @TypeResolver(
                                  SObjectMetadataCategoryResolver.class) final List<Map<String, Object>> objects,
                              @DisplayName("Sobject Max Depth") @Optional Integer batchSobjectMaxDepth) {


    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // externalIdFieldName is forwarded unchecked, so an empty or unknown field name is left to
      // the service or Salesforce to reject.
      final BatchInfoDTO batchInfoDto = bulkService.upsertBulk(type, externalIdFieldName, objects, batchSobjectMaxDepth);
      final BeanMapper beanMapper = mapperFactory.dozerBased();

      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Hard-delete counterpart of createBulk. The records identify what to remove, and the service
   * performs a hard delete rather than an ordinary delete.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo hardDeleteBulk(@Config BulkConfiguration configuration,
                                  @Connection SOAPConnection connection,
                                  @MetadataKeyId @ParameterGroup(name = "Information") @DisplayName("sObject Type") String type,
                                  @ParameterGroup(name = "sObject Field Mappings") @DisplayName("sObjects") @Content @TypeResolver(
                                      SObjectMetadataCategoryResolver.class) final List<Map<String, Object>> objects,
                                  @DisplayName("Sobject Max Depth") @Optional Integer batchSobjectMaxDepth) {
    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // Like the other bulk variants, no request headers are sent with this call; only the type,
      // records and depth go to the service.
      final BatchInfoDTO batchInfoDto = bulkService.hardDeleteBulk(type, objects, batchSobjectMaxDepth);
      final BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    } catch (InvalidRequestDataException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.INVALID_REQUEST_DATA, e);
    }
  }

  /**
   * Fetches the per-record outcome of a finished batch identified by batchToRetrieve, mapped onto
   * BatchResult. Output metadata uses the sObject resolver, as the bulk variants do.
   */
  @OutputResolver(output = SObjectMetadataCategoryResolver.class)
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchResult batchResult(@Config BulkConfiguration configuration,
                                 @Connection SOAPConnection connection,
                                 @Content BatchInfo batchToRetrieve) {
    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // The whole BatchInfo is passed, not just its id, because the service needs both the job id
      // and the batch id to locate the result.
      final BatchResultDTO batchResultDTO = bulkService.batchResult(batchToRetrieve);
      final BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchResultDTO, BatchResult.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Returns a batch's results as the raw stream from the service, skipping DTO mapping, so large
   * result sets are not built into objects in memory.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public InputStream batchResultStream(@Config BulkConfiguration configuration,
                                       @Connection SOAPConnection connection,
                                       @Content BatchInfo batchToRetrieve,
                                       @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    final BulkAPIService bulkService = serviceFactory.bulkService(connection);
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    try {
      // The caller owns the returned stream and must read it. Only AsyncException is translated by
      // this operation.
      return bulkService.batchResultStream(batchToRetrieve, headers);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    }
  }

  /**
   * Refreshes the state of a batch from the service, for example to poll until it completes before
   * you request its results.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfo batchInfo(@Config BulkConfiguration configuration,
                             @Connection SOAPConnection connection,
                             @Content @DisplayName("Batch info") BatchInfo pBatchInfo,
                             @Optional @DisplayName("Content type") ContentType contentType) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // contentType is optional and may be null; the service receives it unchanged alongside the
      // batch.
      BatchInfoDTO batchInfoDto = bulkService.batchInfo(pBatchInfo, contentType);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      return beanMapper.map(batchInfoDto, BatchInfo.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Streams the result rows of a query batch created through createBatchForQuery. The stream is
   * returned unmapped with the prepared headers applied, as batchResultStream does.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public InputStream queryResultStream(@Config BulkConfiguration configuration,
                                @Connection SOAPConnection connection,
                                @Content @DisplayName("Batch info") BatchInfo batchInfo,
                                @ParameterGroup(name = "RequestHeaders") RequestHeaders requestHeaders) {
    final Map<String, Object> headers = OperationUtil.prepareHeaders(requestHeaders);
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      // No mapping step happens here, so whatever the service's stream yields goes straight to the
      // flow as the operation's payload.
      return bulkService.queryResultStream(batchInfo, headers);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }

  /**
   * Lists every batch belonging to the job whose id arrives as the message content, mapped onto
   * BatchInfoList.
   */
  @Throws({BulkOperationErrorTypeProvider.class})
  public BatchInfoList batchInfoList(@Config BulkConfiguration configuration,
                                     @Connection SOAPConnection connection,
                                     @Content String jobId) {
    BulkAPIService bulkService = serviceFactory.bulkService(connection);
    try {
      BatchInfoListDTO batchInfoDto = bulkService.batchInfoList(jobId);
      BeanMapper beanMapper = mapperFactory.dozerBased();
      // Dozer maps the DTO's list of batches into the public type's list, in the same way as the
      // single-batch mappings above.
      return beanMapper.map(batchInfoDto, BatchInfoList.class);
    } catch (AsyncException e) {
      throw new ModuleException(e.getMessage(), e.getErrorType(), e);
    } catch (UnableToRetrieveResponseException e) {
      throw new ModuleException(e.getMessage(), SalesforceErrorType.CONNECTIVITY, e);
    }
  }
}
