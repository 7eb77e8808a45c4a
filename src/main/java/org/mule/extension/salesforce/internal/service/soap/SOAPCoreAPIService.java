/*
 * Carries out Salesforce record operations over the SOAP partner API for the connector's
 * CoreAPIService contract. Each operation rejects null required arguments up front, turns
 * map-based input into SObject values, calls the shared PartnerConnection and maps the SOAP result
 * beans to DTOs through the BeanMapper. Faults are translated into the connector's own exceptions,
 * with an invalid-session code checked before any other unexpected error is reported as bad
 * request data. A null response array is never returned to callers; it becomes
 * UnableToRetrieveResponseException. The single-record variants delegate to the list operations
 * and take the first result.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.MergeRequest;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.CoreAPIService;
import org.mule.extension.salesforce.internal.service.dto.core.DeleteResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MergeResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.SaveResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.UpsertResultDTO;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.InvalidStructureForInputDataException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

public class SOAPCoreAPIService implements CoreAPIService {

  /**
   * Every SOAP call goes through this one connection, so an expired session on it surfaces as
   * InvalidSessionException from whichever operation runs next.
   */
  private PartnerConnection partnerConnection;
  /**
   * Converts SOAP result beans to the connector's DTO types, and the connector's lead-convert
   * request to the SOAP LeadConvert bean.
   */
  private BeanMapper beanMapper;

  public SOAPCoreAPIService(PartnerConnection partnerConnection, BeanMapper beanMapper) {
    this.partnerConnection = partnerConnection;
    this.beanMapper = beanMapper;
  }

  /**
   * Creates all given records in a single partner create call; the returned list keeps the order
   * of the SaveResult array, one DTO per element.
   */
  @Override
  public List<SaveResultDTO> create(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders) {
    // Checked first because extractClearNullFields calls get on the map and would otherwise fail
    // with a less descriptive NullPointerException.
    checkRequestHeadersPreconditions(requestHeaders);

    boolean clearNullFields = extractClearNullFields(requestHeaders);

    // Conversion happens before any network call, so malformed input fails with
    // InvalidStructureForInputDataException without contacting Salesforce.
    SObject[] sObjectsToCreate = mapListOfMapToSObject(sObjectType, data, clearNullFields);

    SaveResult[] saveResults;
    try {
      saveResults = partnerConnection.create(sObjectsToCreate);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      // Must run before the generic throw below so that an INVALID_SESSION_ID fault becomes
      // InvalidSessionException instead of InvalidRequestDataException; for any other code it
      // returns normally.
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      // The fault's exception code is passed along as text so callers can tell different
      // server-side rejections apart.
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    // Only a null array counts as a missing response; an empty array maps to an empty list.
    if (saveResults != null) {
      return Arrays.stream(saveResults)
          .map(saveResult -> beanMapper.map(saveResult, SaveResultDTO.class))
          .collect(Collectors.toList());
    }

    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Mirrors create step for step and differs only in the partner call, so any change to header
   * handling or fault translation should be kept in step between the two.
   */
  @Override
  public List<SaveResultDTO> update(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);

    boolean clearNullFields = extractClearNullFields(requestHeaders);

    SObject[] sObjectsToUpdate = mapListOfMapToSObject(sObjectType, data, clearNullFields);

    SaveResult[] saveResults;
    try {
      saveResults = partnerConnection.update(sObjectsToUpdate);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (saveResults != null) {
      return Arrays.stream(saveResults)
          .map(saveResult -> beanMapper.map(saveResult, SaveResultDTO.class))
          .collect(Collectors.toList());
    }

    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Wraps the single map in a one-element list and reuses create, so header checks and fault
   * translation are identical; an empty result list is reported as a retrieval failure rather than
   * surfacing as an index error.
   */
  @Override
  public SaveResultDTO createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders) {
    List<SaveResultDTO> saveResultDTOs = create(sObjectType, Arrays.asList(data), requestHeaders);

    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  /**
   * Single-record form of update, built the same way as createSingle.
   */
  @Override
  public SaveResultDTO updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders) {
    List<SaveResultDTO> saveResultDTOs = update(sObjectType, Arrays.asList(data), requestHeaders);

    if (saveResultDTOs.isEmpty()) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    return saveResultDTOs.get(0);
  }

  /**
   * Records are matched on externalIdFieldName, which is passed unchecked to the partner upsert
   * call; the server decides per record whether to insert or update.
   */
  @Override
  public List<UpsertResultDTO> upsert(String sObjectType, String externalIdFieldName, List<Map<String, Object>> data,
                                      Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);

    boolean clearNullFields = extractClearNullFields(requestHeaders);
    SObject[] sObjectsToUpsert = mapListOfMapToSObject(sObjectType, data, clearNullFields);

    UpsertResult[] upsertResults;
    try {
      upsertResults = partnerConnection.upsert(externalIdFieldName, sObjectsToUpsert);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (upsertResults != null) {
      return Arrays.stream(upsertResults)
          .map(upsertResult -> beanMapper.map(upsertResult, UpsertResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Sends exactly one MergeRequest: data becomes the master record and ids are the records merged
   * into it.
   */
  @Override
  public MergeResultDTO merge(String sObjectType, List<String> ids, Map<String, Object> data, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkIdsPreconditions(ids);

    boolean clearNullFields = extractClearNullFields(requestHeaders);
    // The master record is built with the same clearNullFields rule as create and update.
    SObject masterRecord = mapToSObject(sObjectType, data, clearNullFields);

    MergeResult[] mergeResults;
    try {
      MergeRequest mergeRequest = new MergeRequest();
      mergeRequest.setMasterRecord(masterRecord);
      // Passing new String[0] lets toArray size the result; an empty ids list passes the null
      // check and is still sent.
      mergeRequest.setRecordToMergeIds(ids.toArray(new String[0]));
      mergeResults = partnerConnection.merge(new MergeRequest[] {mergeRequest});
    } catch (InvalidIdFault e) {
      throw new InvalidIdException("Given ids contain at least one invalid id.", e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    // One request was sent, so exactly one non-null result is required; an empty or longer array,
    // or a null element, is treated as a retrieval failure.
    if (mergeResults != null && mergeResults.length == 1 && mergeResults[0] != null) {
      return beanMapper.map(mergeResults[0], MergeResultDTO.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  /**
   * Fetches the listed fields of records by id and flattens each returned SObject into a map.
   * Unlike the other operations it never reads requestHeaders, so a null map is accepted here.
   */
  @Override
  public List<Map<String, Object>> retrieve(String sObjectType, List<String> ids, List<String> fields,
                                            Map<String, Object> requestHeaders) {
    checkIdsPreconditions(ids);
    checkFieldsPreconditions(fields);

    // Fields go to the server as one comma-separated string, for example [Id, Name] becomes
    // "Id,Name".
    String fieldsCommaDelimited = fields.stream().collect(Collectors.joining(","));
    String[] idsToRetrieve = ids.toArray(new String[0]);
    SObject[] sObjects;
    try {
      sObjects = partnerConnection.retrieve(fieldsCommaDelimited, sObjectType, idsToRetrieve);
    } catch (InvalidFieldFault e) {
      throw new InvalidFieldException("Given fields contain at least one invalid field.", e);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, e);
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (sObjects != null) {
      return SalesforceConnectorOperationsUtil.convertSObjectsToListOfMap(sObjects);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  private void checkFieldsPreconditions(List<String> fields) {
    Objects.requireNonNull(fields, "Fields list can not be null.");
  }

  /**
   * Shared by merge, retrieve and delete; only null is rejected, an empty list passes.
   */
  private void checkIdsPreconditions(List<String> ids) {
    Objects.requireNonNull(ids, "Ids list can not be null.");
  }

  /**
   * Deletes by id alone; since no SObject type is supplied, the InvalidSObjectException message
   * here carries no type name.
   */
  @Override
  public List<DeleteResultDTO> delete(List<String> ids, Map<String, Object> requestHeaders)
      throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException,
      InvalidSessionException {
    checkRequestHeadersPreconditions(requestHeaders);
    checkIdsPreconditions(ids);

    String[] idsList = ids.toArray(new String[0]);

    DeleteResult[] deleteResults;

    try {
      deleteResults = partnerConnection.delete(idsList);
    } catch (InvalidSObjectFault e) {
      throw new InvalidSObjectException("Invalid SObjectType ", e);
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (deleteResults != null) {
      return Arrays.stream(deleteResults)
          .map(deleteResult -> beanMapper.map(deleteResult, DeleteResultDTO.class))
          .collect(Collectors.toList());
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }


  /**
   * The connector request bean is mapped to a SOAP LeadConvert and sent as a one-element array;
   * exactly one non-null result is required, as in merge.
   */
  @Override
  public LeadConvertResult convertLead(LeadConvertRequest leadConvertRequest, Map<String, Object> requestHeaders) {
    checkRequestHeadersPreconditions(requestHeaders);
    checkLeadConvertRequestPreconditions(leadConvertRequest);

    LeadConvert leadConvert = beanMapper.map(leadConvertRequest, LeadConvert.class);
    // Fully qualified because the connector's own LeadConvertResult is imported under the same
    // simple name.
    com.sforce.soap.partner.LeadConvertResult[] leadConvertResults;
    try {
      leadConvertResults = partnerConnection.convertLead(new LeadConvert[] {leadConvert});
    } catch (UnexpectedErrorFault e) {
      analyseAndThrowExceptionInCaseOfInvalidSession(e);
      throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
    } catch (ConnectionException e) {
      throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
    }
    if (leadConvertResults != null && leadConvertResults.length == 1 && leadConvertResults[0] != null) {
      return beanMapper.map(leadConvertResults[0], LeadConvertResult.class);
    }
    throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
  }

  private void checkLeadConvertRequestPreconditions(LeadConvertRequest leadConvertRequest) {
    Objects.requireNonNull(leadConvertRequest, "LeadConvertRequest cannot be null.");
  }

  /**
   * Converts each map to an SObject of the given type through SalesforceUtils, rewrapping its
   * SalesforceException so callers see a single input-structure exception before anything is sent.
   */
  @NotNull
  private SObject[] mapListOfMapToSObject(String type, List<Map<String, Object>> data, boolean clearNullFields) {
    SObject[] sObjectsToCreate;
    try {
      sObjectsToCreate = SalesforceUtils.toSObjectList(type, data, clearNullFields);
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException("Input data does not have the right structure so it can not be converted to"
          + " SObject.", e);
    }
    return sObjectsToCreate;
  }

  /**
   * Single-map counterpart of mapListOfMapToSObject, used for the merge master record.
   */
  @NotNull
  private SObject mapToSObject(String type, Map<String, Object> data, boolean clearNullFields) {
    SObject sObjectToCreate;
    try {
      sObjectToCreate = SalesforceUtils.toSObject(type, data, clearNullFields);
    } catch (SalesforceException e) {
      throw new InvalidStructureForInputDataException("Input data does not have the right structure so it can not be converted to"
          + " SObject.", e);
    }
    return sObjectToCreate;
  }

  /**
   * Throws only for INVALID_SESSION_ID and otherwise returns, leaving the caller to throw its
   * generic InvalidRequestDataException.
   */
  private void analyseAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e) {
    if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
      throw new InvalidSessionException("Current session has expired or got invalidated.", e);
    }
  }

  /**
   * Only an actual Boolean value counts, so a missing key, a null value or the string "true" all
   * yield false.
   */
  private boolean extractClearNullFields(Map<String, Object> requestHeaders) {
    boolean clearNullFields = false;
    Object clearNullFieldsValue = requestHeaders.get("clearNullFields");
    if (clearNullFieldsValue instanceof Boolean) {
      clearNullFields = (Boolean) clearNullFieldsValue;
    }
    return clearNullFields;
  }

  private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders) {
    Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
  }
}
