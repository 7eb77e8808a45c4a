/*
 * Serves describe, deploy and metadata create/update requests for the connector. Describe calls go
 * through the PartnerConnection, are mapped to DTOs with the BeanMapper and translate SOAP faults
 * the same way the core service does, checking for an invalid session before reporting bad request
 * data. Deploy and create/update are handed to MetadataServiceUtil together with the
 * MetadataConnection. A null describe response becomes UnableToRetrieveResponseException.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectionException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.datasense.util.MetadataServiceUtil;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.MetadataAPIService;
import org.mule.extension.salesforce.internal.service.dto.metadata.DeployMetadataRequestDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeGlobalResultDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public class SOAPMetadataAPIService implements MetadataAPIService {

  /**
   * Used only by the two describe calls.
   */
  private PartnerConnection partnerConnection;
  /**
   * Used only by deployMetadata and createUpdateMetadata, through MetadataServiceUtil.
   */
  private MetadataConnection metadataConnection;
  private BeanMapper mapper;

  /**
   * The metadata connection comes first and the partner connection second, the reverse of the
   * field order.
   */
  public SOAPMetadataAPIService(MetadataConnection metadataConnection, PartnerConnection partnerConnection,
                                BeanMapper mapper) {
    this.partnerConnection = partnerConnection;
    this.mapper = mapper;
    this.metadataConnection = metadataConnection;
  }

  /**
   * Describes one object type; an unknown type name arrives as InvalidSObjectFault and is reported
   * as InvalidSObjectException.
   */
  @Override
  public DescribeSObjectDTO describeSObject(String sObjectType, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    DescribeSObjectResult describeSObjectResult;
    try {
      describeSObjectResult = partnerConnection.describeSObject(sObjectType);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // Must precede the generic throw so an INVALID_SESSION_ID fault becomes
      // InvalidSessionException.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (describeSObjectResult != null) {
      return mapper.map(describeSObjectResult, DescribeSObjectDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Lists the org's object types; it names no type, so it has no InvalidSObjectFault branch.
   */
  @Override
  public DescribeGlobalResultDTO describeGlobal(Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    DescribeGlobalResult describeGlobalResult;
    try {
      describeGlobalResult = partnerConnection.describeGlobal();
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (describeGlobalResult != null) {
      return mapper.map(describeGlobalResult, DescribeGlobalResultDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Takes no request headers; after validation the stream and the three deploy flags go straight
   * to MetadataServiceUtil, and since nothing is returned, failures can only arrive as exceptions
   * from that call.
   */
  @Override
  public void deployMetadata(DeployMetadataRequestDTO deployMetadataRequest) {
    checkDeployMetadataRequestPreconditions(deployMetadataRequest);
    MetadataServiceUtil.callDeployService(metadataConnection, deployMetadataRequest.getStream(),
                                          deployMetadataRequest.isIgnoreWarnings(),
                                          deployMetadataRequest.isPurgeOnDelete(), deployMetadataRequest.isRollbackOnError());
  }

  /**
   * The request and its stream are both checked here because the stream is read by the deploy call
   * and cannot be absent.
   */
  private void checkDeployMetadataRequestPreconditions(DeployMetadataRequestDTO deployMetadataRequest) {
    Objects.requireNonNull(deployMetadataRequest, "DeployMetadatarequest cannot be null.");
    Objects.requireNonNull(deployMetadataRequest.getStream(), "DeployMetadatarequest's stream cannot be null.");
  }

  /**
   * Performs no null checks of its own; type, request and operationType go straight to
   * MetadataServiceUtil, and each returned metadata SaveResult is mapped to a DTO in order.
   */
  @Override
  public List<SaveResultDTO> createUpdateMetadata(final String type, final List<Map<String, Object>> request,
                                                  MetadataOperationType operationType)
      throws UnableToSendRequestException, InvalidRequestDataException, InvalidSessionException, UnableToRetrieveResponseException {
    List<SaveResult> saveResults = MetadataServiceUtil.callCreateUpdateService(metadataConnection, type, request, operationType);
    return saveResults.stream().map(saveResult -> mapper.map(saveResult, SaveResultDTO.class))
        .collect(Collectors.toList());
  }

  private void analyseAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }
}
