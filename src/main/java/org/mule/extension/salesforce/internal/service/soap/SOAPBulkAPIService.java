/*
 * Serves the Bulk API calls of BulkAPIService over one BulkConnection: each method builds or reads
 * a job or batch, makes a connection call, and maps the reply to a DTO. A JobInfo from the api
 * package is cut down by asyncJob to its id and content type, and in createBatch that content type
 * chooses between a CSV or JSON stream and an XML batch of SObjects built by xmlBatch and
 * toAsyncSObject. The insert, update, upsert and hard delete helpers each run create job, add one
 * XML batch, close job, in that order. Where a method takes headers, they are set on the shared
 * connection before its call.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchRequest;
import com.sforce.async.BulkConnection;
import com.sforce.async.QueryResultList;
import com.sforce.async.SObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.bulk.BatchInfo;
import org.mule.extension.salesforce.api.bulk.ContentType;
import org.mule.extension.salesforce.api.bulk.CreateJobRequest;
import org.mule.extension.salesforce.api.bulk.JobInfo;
import org.mule.extension.salesforce.api.bulk.OperationEnum;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.BulkAPIService;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchInfoListDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.BatchResultDTO;
import org.mule.extension.salesforce.internal.service.dto.bulk.JobInfoDTO;
import org.mule.extension.salesforce.internal.service.exception.AsyncException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;

/**
 * Adapts BulkAPIService onto a BulkConnection. Bulk API failures become AsyncException, a missing
 * reply becomes UnableToRetrieveResponseException, and results become DTOs through the BeanMapper.
 */
public class SOAPBulkAPIService implements BulkAPIService {

  /**
   * Every method of this service uses this one connection, and addHeaders sets headers on it.
   */
  private BulkConnection bulkConnection;
  private BeanMapper beanMapper;

  public SOAPBulkAPIService(BulkConnection bulkConnection, BeanMapper beanMapper) {
    this.bulkConnection = bulkConnection;
    this.beanMapper = beanMapper;
  }

  @Override
  public JobInfoDTO createJob(OperationEnum operation, String sObjectName, CreateJobRequest createJobRequest,
                              RequestHeaders requestHeaders) {
    // A null RequestHeaders gives a null map, which addHeaders skips.
    addHeaders(requestHeaders == null ? null : requestHeaders.getHeaders());
    try {
      // A null job from the connection becomes UnableToRetrieveResponseException in map rather
      // than a null DTO.
      return map(bulkConnection.createJob(BulkApiUtil.createJobInfo(operation, sObjectName, createJobRequest)), JobInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public JobInfoDTO closeJob(String jobId) {
    try {
      return map(bulkConnection.closeJob(jobId), JobInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public JobInfoDTO abortJob(String jobId) {
    try {
      return map(bulkConnection.abortJob(jobId), JobInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public JobInfoDTO jobInfo(String jobId) {
    try {
      return map(bulkConnection.getJobStatus(jobId), JobInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public BatchInfoDTO createBatch(JobInfo jobInfo, List<Map<String, Object>> records, Map<String, Object> requestHeaders,
                                  Integer batchSize) {
    addHeaders(requestHeaders);
    // Only the id and content type are carried over; the content type alone decides the batch
    // format below.
    com.sforce.async.JobInfo job = asyncJob(jobInfo);
    InputStream content = null;
    try {
      // CSV and JSON jobs get a stream built from the records; any other content type, or none,
      // leaves content null so the XML path below is taken.
      if (job.getContentType() == com.sforce.async.ContentType.CSV) {
        content = BulkApiUtil.createCsvFromMap(records);
      } else if (job.getContentType() == com.sforce.async.ContentType.JSON) {
        content = BulkApiUtil.createJsonFromMap(records);
      }
    } catch (IOException | RuntimeException e) {
      // A failure while building the stream is reported as bad input with code "ClientInputError",
      // and no batch is sent.
      throw new InvalidRequestDataException("Unable to build the batch: " + e.getMessage(), "ClientInputError", e);
    }
    try {
      // In the XML path batchSize is handed to xmlBatch, where it becomes the maxDepth of each
      // SObject.
      return map(content != null ? bulkConnection.createBatchFromStream(job, content) : xmlBatch(job, records, batchSize),
                 BatchInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public BatchInfoDTO createBatchStream(JobInfo jobInfo, InputStream content, Map<String, Object> requestHeaders) {
    addHeaders(requestHeaders);
    try {
      // The stream is sent as given; the caller must supply it in the job's content type.
      return map(bulkConnection.createBatchFromStream(asyncJob(jobInfo), content), BatchInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public BatchInfoDTO createBulk(String sObjectName, List<Map<String, Object>> records, Integer batchSize) {
    // Insert needs no external id field, so null is passed.
    return bulk(OperationEnum.insert, sObjectName, null, records, batchSize);
  }

  @Override
  public BatchInfoDTO updateBulk(String sObjectName, List<Map<String, Object>> records, Integer batchSize) {
    return bulk(OperationEnum.update, sObjectName, null, records, batchSize);
  }

  @Override
  public BatchInfoDTO createBatchForQuery(JobInfo jobInfo, String query) {
    try {
      // The query text itself is the batch body, sent as UTF-8 bytes.
      return map(bulkConnection.createBatchFromStream(asyncJob(jobInfo), new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8))),
                 BatchInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public BatchInfoDTO upsertBulk(String sObjectName, String externalIdField, List<Map<String, Object>> records, Integer batchSize) {
    // Only upsert passes an external id field; it names the field used to match existing records.
    return bulk(OperationEnum.upsert, sObjectName, externalIdField, records, batchSize);
  }

  @Override
  public BatchInfoDTO hardDeleteBulk(String sObjectName, List<Map<String, Object>> records, Integer batchSize) {
    return bulk(OperationEnum.hardDelete, sObjectName, null, records, batchSize);
  }

  @Override
  public BatchResultDTO batchResult(BatchInfo batchInfo) {
    try {
      // Both the job id and the batch id come from the given BatchInfo; the other fields are not
      // read.
      return map(bulkConnection.getBatchResult(batchInfo.getJobId(), batchInfo.getId()), BatchResultDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public InputStream batchResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders) {
    addHeaders(requestHeaders);
    try {
      // The stream is returned as the connection gives it, not mapped, and a null stream is not
      // checked here.
      return bulkConnection.getBatchResultStream(batchInfo.getJobId(), batchInfo.getId());
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public BatchInfoDTO batchInfo(BatchInfo batchInfo, ContentType contentType) {
    try {
      // The content type is matched to the async enum by name; null stays null, and a name with no
      // async constant makes valueOf throw IllegalArgumentException.
      return map(bulkConnection.getBatchInfo(batchInfo.getJobId(), batchInfo.getId(),
                                             contentType == null ? null : com.sforce.async.ContentType.valueOf(contentType.name())),
                 BatchInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  /**
   * Reads the first result of the batch's result list; a query batch has one.
   */
  @Override
  public InputStream queryResultStream(BatchInfo batchInfo, Map<String, Object> requestHeaders) {
    addHeaders(requestHeaders);
    try {
      QueryResultList list = bulkConnection.getQueryResultList(batchInfo.getJobId(), batchInfo.getId());
      // A null list, a null array or an empty array all mean there is nothing to read, and any
      // results after the first are ignored.
      if (list == null || list.getResult() == null || list.getResult().length == 0) {
        throw noResponse();
      }
      return bulkConnection.getQueryResultStream(batchInfo.getJobId(), batchInfo.getId(), list.getResult()[0]);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  @Override
  public BatchInfoListDTO batchInfoList(String jobId) {
    try {
      return map(bulkConnection.getBatchInfoList(jobId), BatchInfoListDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  /**
   * Creates an XML job of the operation, adds the records as one batch and closes the job.
   */
  private BatchInfoDTO bulk(OperationEnum operation, String sObjectName, String externalIdField,
                            List<Map<String, Object>> records, Integer batchSize) {
    try {
      // Null comes back here only if the connection returns no job, and it is checked before the
      // job's id is used.
      com.sforce.async.JobInfo job = bulkConnection.createJob(BulkApiUtil.createJobInfo(operation, sObjectName, externalIdField, null, null));
      if (job == null) {
        throw noResponse();
      }
      // The batch is queued before the job is closed, since a closed job takes no new batches.
      com.sforce.async.BatchInfo batch = xmlBatch(job, records, batchSize);
      bulkConnection.closeJob(job.getId());
      // The BatchInfo returned is the one read when the batch was created, so its state is from
      // that moment, not after the close.
      return map(batch, BatchInfoDTO.class);
    } catch (AsyncApiException e) {
      throw new AsyncException(e);
    }
  }

  private com.sforce.async.BatchInfo xmlBatch(com.sforce.async.JobInfo job, List<Map<String, Object>> records, Integer maxDepth)
      throws AsyncApiException {
    // Records are added in list order and sent together by completeRequest; an empty list sends a
    // batch with no records.
    BatchRequest request = bulkConnection.createBatch(job);
    for (Map<String, Object> record : records) {
      request.addSObject(toAsyncSObject(record, maxDepth));
    }
    return request.completeRequest();
  }

  /**
   * A map value becomes a reference to a related record by external id, and a null value a nil
   * field.
   */
  @SuppressWarnings("unchecked")
  private SObject toAsyncSObject(Map<String, Object> record, Integer maxDepth) {
    // With no maxDepth the SObject's default depth is used.
    SObject sObject = maxDepth == null ? new SObject() : new SObject(maxDepth);
    for (Map.Entry<String, Object> field : record.entrySet()) {
      Object value = field.getValue();
      if (value instanceof Map) {
        // The nested map is converted with the same maxDepth, e.g. Account -> {ExtId__c: "A1"}
        // sets Account as a reference to the record whose ExtId__c is "A1".
        sObject.setFieldReference(field.getKey(), toAsyncSObject((Map<String, Object>) value, maxDepth));
      } else if (value instanceof Date) {
        // A Date is sent as an ISO-8601 UTC instant string ending in "Z".
        sObject.setField(field.getKey(), ((Date) value).toInstant().toString());
      } else {
        // Other values are sent as text, e.g. Integer 5 as "5" and Boolean true as "true".
        sObject.setField(field.getKey(), value == null ? null : String.valueOf(value));
      }
    }
    return sObject;
  }

  /**
   * The job to add a batch to: its id, and its content type, which decides the batch's format.
   */
  private com.sforce.async.JobInfo asyncJob(JobInfo jobInfo) {
    com.sforce.async.JobInfo job = new com.sforce.async.JobInfo();
    job.setId(jobInfo.getId());
    // Without a content type the job's stays unset, which sends createBatch down the XML path.
    if (jobInfo.getContentType() != null) {
      job.setContentType(com.sforce.async.ContentType.valueOf(jobInfo.getContentType().name()));
    }
    return job;
  }

  private void addHeaders(Map<String, Object> headers) {
    if (headers != null) {
      // Each value is turned to text with String.valueOf, so a null value is sent as "null".
      headers.forEach((name, value) -> bulkConnection.addHeader(name, String.valueOf(value)));
    }
  }

  private <T> T map(Object result, Class<T> dtoClass) {
    // Null from any connection call is turned into UnableToRetrieveResponseException, so callers
    // never receive a null DTO.
    if (result == null) {
      throw noResponse();
    }
    return beanMapper.map(result, dtoClass);
  }

  private UnableToRetrieveResponseException noResponse() {
    return new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }
}
